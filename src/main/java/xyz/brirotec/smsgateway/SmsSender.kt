/*
 * Hands one SMS job to the transport at most once per job id. send claims the id in GatewayStore
 * with a content hash, checks expiry, recipient, body and permission, then splits the body into
 * parts. It stores the part count and submits the parts with one sent and one delivered
 * PendingIntent per part, all aimed at SmsStatusReceiver. Any Exception after a successful claim
 * becomes a failure code through store.fail and publish, and tests can replace the transport
 * through transportFactory.
 */
package xyz.brirotec.smsgateway

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import java.security.MessageDigest
import org.json.JSONObject

object SmsSender {

    private const val TAG = "SmsSender"

    const val ACTION_SENT = "xyz.brirotec.smsgateway.SMS_SENT"
    const val ACTION_DELIVERED = "xyz.brirotec.smsgateway.SMS_DELIVERED"
    const val EXTRA_GATEWAY_ID = "gateway_id"
    const val EXTRA_MESSAGE_ID = "message_id"
    const val EXTRA_PART = "part"

    // Injection seam for the SMS transport; defaults to the platform SMS stack.
    internal var transportFactory: (Context) -> SmsTransport = { AndroidSmsTransport(it) }

    /** Non-null when this device can't send SMS right now. */
    internal fun blockedReason(context: Context): String? {
        if (context.checkSelfPermission(Manifest.permission.SEND_SMS)
            != PackageManager.PERMISSION_GRANTED
        ) return "send_sms_permission_denied"
        // Constructing the platform transport throws where SMS is unavailable.
        // Only the success/failure matters here.
        return runCatching {
            AndroidSmsTransport(context)
            null
        }.getOrElse { it.message ?: "sms_unavailable" }
    }

    /**
     * [messageId] is the job id and the idempotency key: a repeated id with
     * the same content is suppressed, one with different content is rejected.
     */
    fun send(context: Context, messageId: String, to: String, body: String, expiresAt: Long? = null) {
        // With no saved gateway, send returns without claiming, failing or logging the job.
        val gatewayId = GatewayPrefs.load(context)?.gatewayId ?: return
        // This check sits outside the try, so a bad id throws to the caller and is never recorded
        // as a failed job.
        require(messageId.isNotBlank() && messageId.length <= 128) { "invalid_job_id" }
        val store = GatewayStore.get(context)
        // The NUL separator keeps recipient and body apart, so "ab" + "c" and "a" + "bc" give
        // different hashes; the hex form is 64 characters.
        val payloadHash = MessageDigest.getInstance("SHA-256")
            .digest("$to\u0000$body".toByteArray())
            .joinToString("") { "%02x".format(it) }
        when (store.claim(gatewayId, messageId, payloadHash, 1)) {
            GatewayStore.Claim.DUPLICATE -> {
                Log.i(TAG, "Duplicate job suppressed")
                // A duplicate still flushes pending events before returning.
                GatewayApi.flushEvents(context.applicationContext)
                return
            }
            GatewayStore.Claim.CONFLICT -> {
                Log.e(TAG, "Job ID reused with different content; rejected")
                return
            }
            GatewayStore.Claim.NEW -> Unit
        }
        try {
            // Last deadline check right before handing the body to the SMS
            // transport.
            if (expiresAt != null && expiresAt <= System.currentTimeMillis()) {
                throw IllegalStateException("expired_before_device_send")
            }
            // E.164 form: a plus, a non-zero first digit, then 7 to 15 digits in all, so
            // "+1234567" passes and "+0123456" fails.
            require(Regex("^\\+[1-9][0-9]{6,14}$").matches(to)) { "invalid_e164_recipient" }
            require(body.isNotBlank() && body.length <= 8192) { "invalid_sms_body" }
            if (context.checkSelfPermission(Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED
            ) throw IllegalStateException("send_sms_permission_denied")
            val transport = transportFactory(context)

            val parts = transport.divide(body)
            require(parts.isNotEmpty()) { "empty_sms_parts" }
            // The part count is saved before submission, so per-part status reports can be checked
            // against the total.
            store.writableDatabase.execSQL(
                "UPDATE jobs SET total=? WHERE gateway=? AND id=?",
                arrayOf(parts.size, gatewayId, messageId)
            )
            val sentIntents = ArrayList<PendingIntent>(parts.size)
            val deliveredIntents = ArrayList<PendingIntent>(parts.size)
            for (i in parts.indices) {
                sentIntents.add(statusIntent(context, gatewayId, messageId, i, ACTION_SENT))
                deliveredIntents.add(statusIntent(context, gatewayId, messageId, i, ACTION_DELIVERED))
            }
            transport.send(to, parts, sentIntents, deliveredIntents)
            Log.i(TAG, "Submitted ${parts.size} SMS part(s) to transport")
        } catch (e: Exception) {
            // Validation failures reuse their message as the code, such as "invalid_sms_body"; any
            // other exception yields its class name, such as "SecurityException".
            val code = if (e is IllegalArgumentException || e is IllegalStateException)
                e.message ?: "sms_rejected" else e.javaClass.simpleName
            // Only publish when store.fail returns an event.
            store.fail(gatewayId, messageId, code)?.let { publish(context, gatewayId, it) }
        }
    }

    /**
     * The data Uri is unique per gateway, message, part and action, so intents sharing request
     * code 0 stay separate, and FLAG_UPDATE_CURRENT refreshes their extras.
     */
    private fun statusIntent(context: Context, gw: String, mid: String, part: Int, action: String): PendingIntent {
        val intent = Intent(context, SmsStatusReceiver::class.java)
            .setAction(action)
            .setData(Uri.Builder().scheme("sms-job").authority("status").appendPath(gw).appendPath(mid).appendPath(part.toString()).appendPath(action).build())
            .putExtra(EXTRA_GATEWAY_ID, gw)
            .putExtra(EXTRA_MESSAGE_ID, mid)
            .putExtra(EXTRA_PART, part)
        return PendingIntent.getBroadcast(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        )
    }

    /**
     * The running service, if any, gets the event first, then queued events are flushed.
     */
    internal fun publish(context: Context, gateway: String, event: JSONObject) {
        GatewayService.active?.publishStatus(gateway, event)
        GatewayApi.flushEvents(context.applicationContext)
    }
}
