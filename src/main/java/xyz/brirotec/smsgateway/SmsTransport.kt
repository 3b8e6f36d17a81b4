package xyz.brirotec.smsgateway

import android.app.PendingIntent
import java.util.ArrayList

/**
 * Abstraction over the telephony stack's SMS sending.
 */
interface SmsTransport {
    /** Splits [body] into the parts it is sent as. */
    fun divide(body: String): ArrayList<String>

    /**
     * The parts normally come from divide, and delivered may be null, so delivery reports are
     * optional.
     */
    fun send(
        to: String,
        parts: ArrayList<String>,
        sent: ArrayList<PendingIntent>,
        delivered: ArrayList<PendingIntent>?,
    )
}
