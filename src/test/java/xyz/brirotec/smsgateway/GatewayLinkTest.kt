/*
 * Checks the link between GatewayService and the server: the hello and heartbeat payloads, the
 * status card they feed, and reconnecting after a drop or a refused secret.
 * GatewayService.linkState is read directly to wait for phases. advance moves the main looper
 * clock so that timed heartbeats and retries fire.
 */
package xyz.brirotec.smsgateway

import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GatewayLinkTest : DeviceTest() {
    @Test
    fun serviceSaysHelloAndHeartbeatsAndTheCardShowsOnline() {
        val activity = launch()
        activity.connect()
        startService()
        val gatewayId = GatewayPrefs.load(app)!!.gatewayId
        val hello = next("hello")
        for (key in listOf("messages_sent", "current_queue", "smsBlockedReason", "batteryExempt", "status", "carrier", "subscriptionId", "battery", "timestamp")) {
            assertTrue(key, hello.has(key))
        }
        assertEquals(gatewayId, hello.getString("gatewayId"))
        assertTrue(hello.getBoolean("smsReady"))
        assertEquals("online", next("heartbeat").getString("status"))
        assertTrue(GatewayService.linkState.connected)
        advance(1)
        assertEquals(activity.getString(R.string.status_online), activity.text(R.id.status_title))
        assertEquals(activity.getString(R.string.battery_warning), activity.text(R.id.status_detail))
        // With the telephony messaging feature turned off, the next heartbeat within 30 seconds of
        // looper time reports smsReady false and names the reason, and the card shows it.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, false)
        advance(30)
        val heartbeat = next("heartbeat")
        assertFalse(heartbeat.getBoolean("smsReady"))
        assertEquals("telephony_messaging_unavailable", heartbeat.getString("smsBlockedReason"))
        assertEquals(activity.getString(R.string.sms_blocked, "telephony_messaging_unavailable"), activity.text(R.id.status_detail))
    }

    @Test
    fun reconnectsWhenDroppedAndRetriesARefusedSecret() {
        val activity = launch()
        activity.connect()
        startService()
        next("hello")
        val config = GatewayPrefs.load(app)!!
        server.drop(config.gatewayId)
        settle { GatewayService.linkState.phase == "Reconnecting" }
        advance(1)
        assertEquals(activity.getString(R.string.detail_reconnect), activity.text(R.id.status_detail))
        advance(2)
        next("hello")
        settle { GatewayService.linkState.connected }

        // A wrong secret is saved, and the activity is paused and resumed so that a new start
        // request is queued; the server refuses it and the service stays Reconnecting.
        GatewayPrefs.save(app, config.copy(secret = "wrong"))
        screen.pause().resume()
        startService()
        settle { GatewayService.linkState.phase == "Reconnecting" }
        advance(5)
        settle { GatewayService.linkState.phase == "Reconnecting" }
        // No hello reached the server after the refusal, even after 5 seconds of retries.
        assertNull(server.received.firstOrNull { it.getString("type") == "hello" })
        stopServices()
        assertEquals("Stopped", GatewayService.linkState.phase)
    }
}
