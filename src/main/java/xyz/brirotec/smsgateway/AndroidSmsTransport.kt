/*
 * Sends SMS through the platform SmsManager tied to the device's default SMS subscription. The
 * constructor throws IllegalArgumentException when the device lacks the messaging feature or has
 * no usable default subscription, so an instance always holds a bound manager. Callers split a
 * body with divide, then pass those parts to send together with intent lists that match them by
 * index.
 */
package xyz.brirotec.smsgateway

import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import java.util.ArrayList

class AndroidSmsTransport(context: Context) : SmsTransport {
    private val manager: SmsManager

    init {
        // On API 33 and above the narrower messaging feature is checked, while older releases are
        // checked for the general telephony feature.
        val feature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PackageManager.FEATURE_TELEPHONY_MESSAGING
        } else {
            PackageManager.FEATURE_TELEPHONY
        }
        require(context.packageManager.hasSystemFeature(feature)) { "telephony_messaging_unavailable" }

        val subscriptionId = SubscriptionManager.getDefaultSmsSubscriptionId()
        // Negative ids and Int.MAX_VALUE are refused before any manager is built.
        require(subscriptionId >= 0 && subscriptionId != Int.MAX_VALUE) {
            "no_default_sms_subscription"
        }
        // From API 31 the manager is taken from the system service and scoped to the subscription,
        // and earlier releases use the deprecated static factory.
        manager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java).createForSubscriptionId(subscriptionId)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
        }
    }

    override fun divide(body: String): ArrayList<String> = manager.divideMessage(body)

    override fun send(to: String, parts: ArrayList<String>, sent: ArrayList<PendingIntent>, delivered: ArrayList<PendingIntent>?) {
        // A single part takes index 0 of the intent lists, so callers must supply at least one
        // sent intent. With delivered null, no delivery report is asked for.
        if (parts.size == 1) manager.sendTextMessage(to, null, parts[0], sent[0], delivered?.get(0))
        else manager.sendMultipartTextMessage(to, null, parts, sent, delivered)
    }
}
