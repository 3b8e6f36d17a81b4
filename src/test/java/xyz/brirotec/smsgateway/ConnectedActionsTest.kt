/*
 * Drives MainActivity's connected actions through the DeviceTest harness: replacing a
 * registration, disconnecting through its confirm dialog, cancelling that dialog, and the
 * battery-optimisation button. Each test registers first with connect. Most then hand the queued
 * start request to GatewayService with startService and read the server's messages with next.
 * Checks then cover the saved GatewayPrefs, the visible panels and the status text once the main
 * looper has settled.
 */
package xyz.brirotec.smsgateway

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class ConnectedActionsTest : DeviceTest() {
    /**
     * True only for VISIBLE, so INVISIBLE and GONE both count as hidden; unlike isShown, a
     * parent's visibility is not considered.
     */
    private fun MainActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Disconnect, then [button] in its dialog; the main looper is not run in between. */
    private fun dialog(activity: MainActivity, button: Int) {
        activity.findViewById<View>(R.id.disconnect_button).performClick()
        // The dialog is taken from Robolectric's record of the latest shown AlertDialog. The title
        // and message checks prove it is the disconnect dialog and not an older one.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.disconnect_title), shadowOf(dialog).title)
        assertEquals(activity.getString(R.string.disconnect_message), shadowOf(dialog).message)
        dialog.getButton(button).performClick()
    }

    @Test
    fun replaceKeepsTheOldRegistrationUntilANewOneSaves() {
        val activity = launch()
        activity.connect()
        startService()
        val old = GatewayPrefs.load(app)!!
        next("hello")
        activity.click(R.id.replace_button)
        assertTrue(activity.shows(R.id.setup))
        assertEquals(activity.getString(R.string.replace_warning), activity.text(R.id.review_note))
        assertTrue(activity.shows(R.id.review_note))
        assertEquals(old, GatewayPrefs.load(app))
        assertTrue(GatewayService.linkState.connected)

        // Only this second connect saves, and its new gatewayId must then appear in the restarted
        // service's hello.
        activity.connect(name = "Back office")
        val new = GatewayPrefs.load(app)!!
        assertNotEquals(old.gatewayId, new.gatewayId)
        startService()
        assertEquals(new.gatewayId, next("hello").getString("gatewayId"))
        assertTrue(activity.shows(R.id.connected_actions))
        // The meta line joins the server URL, the word default and the gatewayId with middle dots.
        assertEquals("${server.url} · default · ${new.gatewayId}", activity.text(R.id.status_meta))
    }

    @Test
    fun disconnectStopsTheGatewayAndForgetsTheRegistration() {
        val activity = launch()
        activity.connect()
        dialog(activity, DialogInterface.BUTTON_POSITIVE)
        settle { true }
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(GatewayPrefs.load(app))
        assertEquals("", activity.text(R.id.token))
        assertEquals(activity.getString(R.string.disconnected), activity.text(R.id.status_detail))
        assertTrue(activity.shows(R.id.setup))
    }

    @Test
    fun cancelChangesNothingAndALateRegistrationDoesNotSave() {
        val activity = launch()
        activity.connect()
        val config = GatewayPrefs.load(app)
        dialog(activity, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(config, GatewayPrefs.load(app))
        assertTrue(activity.shows(R.id.connected_actions))

        activity.click(R.id.replace_button)
        activity.click(R.id.manual_toggle)
        activity.findViewById<EditText>(R.id.server).setText(server.url)
        activity.findViewById<EditText>(R.id.token).setText(server.issueToken())
        activity.findViewById<View>(R.id.connect_button).performClick()
        // Disconnect is confirmed while the second registration request is still out, so its late
        // answer must find nothing to save.
        dialog(activity, DialogInterface.BUTTON_POSITIVE)
        // Sleeps while the looper stays idle, up to 1000 times 10 ms, until the registration reply
        // has been posted to the main looper; settle then runs it.
        for (wait in 1..1000) if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10) else break
        settle { true }
        // The server holds both registrations, yet the app kept neither, because the disconnect
        // came between request and reply.
        assertEquals(2, server.gateways.size)
        assertNull(GatewayPrefs.load(app))
        assertEquals(activity.getString(R.string.disconnected), activity.text(R.id.status_detail))
    }

    @Test
    fun batteryButtonAsksForTheExemption() {
        val activity = launch()
        // With checkActivities on, an intent that no activity resolves fails to start, so the
        // button reports battery settings as unavailable.
        shadowOf(app).checkActivities(true)
        activity.click(R.id.battery_button)
        assertEquals(activity.getString(R.string.battery_settings_unavailable), activity.text(R.id.status_detail))
        shadowOf(app).checkActivities(false)
        activity.click(R.id.battery_button)
        val request = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:${app.packageName}", request.dataString)

        activity.connect()
        startService()
        next("hello")
        // The exemption is granted only after going online; one second of looper time then lets
        // the pending screen update hide the button and show the online detail.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        advance(1)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.battery_button).visibility)
        assertEquals(activity.getString(R.string.detail_online), activity.text(R.id.status_detail))
    }
}
