package xyz.brirotec.smsgateway

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.telephony.SmsMessage
import android.util.Log

/** Carrier callbacks for one SMS part: the send result and the delivery report. */
class SmsStatusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Reports without a message or gateway id cannot be matched to a stored part, so they are
        // dropped silently.
        val messageId = intent.getStringExtra(SmsSender.EXTRA_MESSAGE_ID) ?: return
        val gatewayId = intent.getStringExtra(SmsSender.EXTRA_GATEWAY_ID) ?: return
        // -1 when the extra is absent.
        val part = intent.getIntExtra(SmsSender.EXTRA_PART, -1)

        // Only delivery reports set delivered, so a send callback records the send outcome alone.
        var delivered = false
        var success = false
        var error: String

        when (intent.action) {
            SmsSender.ACTION_SENT -> {
                success = resultCode == Activity.RESULT_OK
                error = sentError(resultCode)
            }
            SmsSender.ACTION_DELIVERED -> {
                delivered = true
                success = resultCode == Activity.RESULT_OK
                error = sentError(resultCode)
                if (success) {
                    // Check the status carried in the report PDU. `null` means a
                    // pending/transient report, so leave the part's delivery unresolved.
                    intent.getByteArrayExtra("pdu")?.let { pdu ->
                        val format = intent.getStringExtra("format") ?: SmsMessage.FORMAT_3GPP
                        // A PDU that throws while parsing becomes null, so the report is logged
                        // and ignored.
                        val status = runCatching { SmsMessage.createFromPdu(pdu, format) }
                            .getOrNull()?.status
                        if (status == null) {
                            Log.w("SmsStatusReceiver", "Unreadable delivery report")
                            return
                        } else {
                            // Example: 3GPP status 0x20 is pending and returns unrecorded, while
                            // 0x40 fails with error "delivery_status_64".
                            deliveryOutcome(format, status)?.let {
                                success = it
                                error = "delivery_status_$status"
                            }
                                ?: return // pending/transient report — leave delivery unresolved
                        }
                    }
                }
            }
            else -> return
        }

        // Append the modem's error code when the carrier stack reports one.
        if (intent.hasExtra("errorCode")) {
            // Example: generic failure with modem code 5 becomes "generic_failure:modem_5".
            val code = intent.getIntExtra("errorCode", 0)
            error = error + ":modem_$code"
        }

        val store = GatewayStore.get(context)
        // Every record returned by recordPart is published, possibly none.
        for (record in store.recordPart(gatewayId, messageId, part, delivered, success, error)) {
            SmsSender.publish(context, gatewayId, record)
        }
    }

    /**
     * Whether a delivery report counts as delivered: `true` confirmed, `false` definitively
     * failed, `null` pending/transient.
     *  - 3GPP : 0x00–0x1F success, 0x20–0x3F pending, anything else failure.
     *  - 3GPP2: 0x00020000 delivered, error class 3 → failed; anything else → pending.
     */
    internal fun deliveryOutcome(format: String, status: Int): Boolean? =
        if (format == SmsMessage.FORMAT_3GPP2) {
            when {
                status == 0x00020000 -> true // delivered
                (status ushr 24) and 0x03 == 0x3 -> false
                else -> null // pending
            }
        } else {
            // Any format other than 3GPP2 is read with the 3GPP ranges.
            when (status) {
                in 0x00..0x1F -> true
                in 0x20..0x3F -> null
                else -> false
            }
        }

    /**
     * Unlisted codes keep their number, e.g. "sms_error_7".
     */
    private fun sentError(code: Int): String = when (code) {
        Activity.RESULT_OK -> "ok"
        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "generic_failure"
        SmsManager.RESULT_ERROR_RADIO_OFF -> "radio_off"
        SmsManager.RESULT_ERROR_NULL_PDU -> "null_pdu"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "no_service"
        SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "limit_exceeded"
        SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED -> "short_code_not_allowed"
        SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED -> "short_code_never_allowed"
        else -> "sms_error_$code"
    }
}
