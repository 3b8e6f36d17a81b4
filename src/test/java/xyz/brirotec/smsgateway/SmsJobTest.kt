/*
 * Checks how pushed send_sms jobs become text messages and how their outcomes flow back. online
 * registers and waits for the hello, and push sends a job through the server and returns the
 * job_ack. Robolectric's SMS shadow for subscription 1 records each send, so the test can fire its
 * sent and delivery PendingIntents. Outcomes return as sms_status messages over the socket, as
 * uploads to the server, and as GatewayStore states and counters, including events queued while
 * the server refuses the gateway.
 */
package xyz.brirotec.smsgateway

import android.app.Activity
import android.content.Intent
import android.telephony.SmsManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSmsManager

class SmsJobTest : DeviceTest() {
    private lateinit var gatewayId: String
    private lateinit var radio: ShadowSmsManager

    /** Registers through the app, starts the service as the OS does, and waits for its hello. */
    private fun online() {
        launch().connect()
        val service = startService()
        gatewayId = GatewayPrefs.load(app)!!.gatewayId
        // Subscription 1 is the default SMS subscription that DeviceTest sets, so the app's sends
        // land on this shadow.
        radio = shadowOf(service.getSystemService(SmsManager::class.java).createForSubscriptionId(1))
        next("hello")
    }

    /** Pushes a job, its defaults overridden by [fields], and returns the app's job_ack. */
    private fun push(jobId: String, vararg fields: Pair<String, String>): JSONObject {
        // The default job; fields replace keys by name, since JSONObject.put overwrites an
        // existing key.
        val job = JSONObject().put("type", "send_sms").put("jobId", jobId).put("to", "+14155550100").put("message", "Your code is 4711")
        fields.forEach { (key, value) -> job.put(key, value) }
        server.push(gatewayId, job)
        return next("job_ack")
    }

    @Test
    fun pushedJobIsSentAndAcknowledged() {
        online()
        assertEquals("dispatching", push("job-1").getString("state"))
        val sms = radio.lastSentTextMessageParams
        assertEquals("+14155550100", sms.destinationAddress)
        assertEquals("Your code is 4711", sms.text)

        // Uses messageId and body instead of jobId and message. Its 300 characters are split into
        // two parts, each with its own sent and delivery intent.
        server.push(gatewayId, JSONObject().put("type", "send_sms").put("messageId", "job-2").put("to", "+14155550101").put("body", "x".repeat(300)))
        assertEquals("job-2", next("job_ack").getString("jobId"))
        val long = radio.lastSentMultipartTextMessageParams
        assertEquals(2, long.parts.size)
        assertEquals(2, long.sentIntents.size)
        assertEquals(2, long.deliveryIntents.size)
    }

    @Test
    fun outcomesReachTheServerOverTheSocketAndUploads() {
        online()
        push("job-1")
        radio.lastSentTextMessageParams.sentIntent.send(app, Activity.RESULT_OK, null)
        assertEquals("sent", next("sms_status").getString("status"))
        radio.lastSentTextMessageParams.deliveryIntent.send(app, Activity.RESULT_OK, null)
        assertEquals("delivered", next("sms_status").getString("status"))
        push("job-2")
        // A generic failure with errorCode 5 in the extras becomes the reason
        // generic_failure:modem_5.
        radio.lastSentTextMessageParams.sentIntent.send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, Intent().putExtra("errorCode", 5))
        val failed = next("sms_status")
        assertEquals("failed", failed.getString("status"))
        assertEquals("generic_failure:modem_5", failed.getString("reason"))

        // Waits until all three outcomes are uploaded and the store holds no event left for this
        // gateway.
        settle { server.uploads.size == 3 && GatewayStore.get(app).nextEvent(gatewayId) == null }
        assertEquals(listOf("sent", "delivered", "failed"), server.uploads.map { it.getString("status") })
        val counters = GatewayStore.get(app).counters(gatewayId)
        assertEquals(1, counters.getInt("messages_sent"))
        assertEquals(1, counters.getInt("messages_failed"))
    }

    @Test
    fun multipartJobIsSentOnceEveryPartIsAndItsDeliveryReportsAreRead() {
        online()
        push("job-1", "message" to "x".repeat(300))
        val sms = radio.lastSentMultipartTextMessageParams
        val store = GatewayStore.get(app)
        sms.sentIntents[0].send(app, Activity.RESULT_OK, null)
        settle { true }
        // With one of two parts sent the job stays dispatching; it turns sent only once every part
        // reports OK.
        assertEquals("dispatching", store.state(gatewayId, "job-1"))
        sms.sentIntents[1].send(app, Activity.RESULT_OK, null)
        assertEquals("sent", next("sms_status").getString("status"))

        // A 3GPP status report: no SMSC, its first octet, reference, recipient, two timestamps, status.
        fun report(status: String) = Intent().putExtra("format", "3gpp").putExtra("pdu",
            ("0006010B914151550510F0" + "62217121000000".repeat(2) + status).chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        sms.deliveryIntents[1].send(app, Activity.RESULT_OK, report("00"))
        // Part 1 reports status 00 and part 0 reports 20, and the job stays sent. A later 40 fails
        // it with reason delivery_status_64, since hex 40 parses to 64, and a following 00 does
        // not undo the failure.
        sms.deliveryIntents[0].send(app, Activity.RESULT_OK, report("20"))
        settle { true }
        assertEquals("sent", store.state(gatewayId, "job-1"))
        sms.deliveryIntents[0].send(app, Activity.RESULT_OK, report("40"))
        assertEquals("delivery_status_64", next("sms_status").getString("reason"))
        sms.deliveryIntents[0].send(app, Activity.RESULT_OK, report("00"))
        settle { true }
        assertEquals("failed", store.state(gatewayId, "job-1"))
    }

    @Test
    fun rejectedJobsFailWithTheirReasonAndRepeatsAreNotSentAgain() {
        online()
        for ((field, reason) in listOf(
            ("to" to "0412 345 678") to "invalid_e164_recipient",
            ("message" to "   ") to "invalid_sms_body",
            ("expiresAt" to "1970-01-01T00:00:00Z") to "expired_before_device_send",
        )) {
            // Each invalid job is acked as failed and never sent. The loop uses the reason as
            // jobId, so both fields of the sms_status can be checked against one value.
            assertEquals("failed", push(reason, field).getString("state"))
            val status = next("sms_status")
            assertEquals(reason, status.getString("jobId"))
            assertEquals(reason, status.getString("reason"))
        }
        assertNull(radio.lastSentTextMessageParams)

        push("job-1")
        radio.clearLastSentTextMessageParams()
        // A repeated jobId is acked dispatching again but not sent, even when its text differs.
        assertEquals("dispatching", push("job-1").getString("state"))
        assertEquals("dispatching", push("job-1", "message" to "Other text").getString("state"))
        assertNull(radio.lastSentTextMessageParams)
    }

    @Test
    fun statusQueuedWhileTheServerRefusesIsUploadedInOrderLater() {
        online()
        push("job-1")
        val sms = radio.lastSentTextMessageParams
        server.drop(gatewayId)
        // The gateway is dropped and then removed from the server's table, so the server refuses
        // it and the outcomes must queue in GatewayStore.
        val gateway = server.gateways.remove(gatewayId)!!
        settle { !GatewayService.linkState.connected }
        sms.sentIntent.send(app, Activity.RESULT_OK, null)
        sms.deliveryIntent.send(app, Activity.RESULT_OK, null)
        settle { GatewayStore.get(app).counters(gatewayId).getInt("messages_sent") == 1 }
        assertEquals("sent", GatewayStore.get(app).nextEvent(gatewayId)!!.getString("status"))

        server.gateways[gatewayId] = gateway
        settle {
            // Each pass moves the clock 5 seconds so the queued uploads retry until both arrive,
            // in the order they were queued.
            advance(5)
            server.uploads.size == 2
        }
        assertEquals(listOf("sent", "delivered"), server.uploads.map { it.getString("status") })
        settle { GatewayStore.get(app).nextEvent(gatewayId) == null }
    }
}
