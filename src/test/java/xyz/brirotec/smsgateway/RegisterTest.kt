/*
 * Checks registering by typed entry. A valid token saves the config, names the gateway on the
 * server, clears the token field, swaps setup for the connected actions and asks to start
 * GatewayService. Mistakes caught on the device or refused by the server show a message and save
 * nothing.
 */
package xyz.brirotec.smsgateway

import android.Manifest
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RegisterTest : DeviceTest() {
    @Test
    fun typedEntryRegistersAndAsksToStartTheGateway() {
        val activity = launch()
        activity.connect()

        val config = GatewayPrefs.load(app)!!
        assertEquals(server.url, config.serverUrl)
        assertEquals("Front desk", server.gateways.getValue(config.gatewayId).name)
        assertEquals("", activity.text(R.id.token))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.setup).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.connected_actions).visibility)
        assertEquals("${server.url} · default · ${config.gatewayId}", activity.text(R.id.status_meta))
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun checkedMistakesShowAndSaveNothing() {
        val activity = launch()
        activity.click(R.id.connect_button)
        assertEquals(activity.getString(R.string.missing_fields), activity.text(R.id.status_detail))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.manual).visibility)

        // A 40-character token the server never issued gets past the form but earns HTTP 401, and
        // the typed token is kept in the field.
        activity.connect(token = "a".repeat(40))
        assertEquals("Registration failed (HTTP 401)", activity.text(R.id.status_detail))
        assertEquals("a".repeat(40), activity.text(R.id.token))

        activity.findViewById<EditText>(R.id.server).setText(server.url.replace("https:", "http:"))
        activity.click(R.id.connect_button)
        assertEquals("Use an HTTPS server URL without credentials or query parameters", activity.text(R.id.status_detail))

        // SMS permission is checked before registering: with it denied, even a valid token leaves
        // the server with no gateways.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS)
        activity.connect()
        assertEquals(activity.getString(R.string.need_sms), activity.text(R.id.status_detail))
        assertEquals(0, server.gateways.size)
        assertNull(GatewayPrefs.load(app))
    }
}
