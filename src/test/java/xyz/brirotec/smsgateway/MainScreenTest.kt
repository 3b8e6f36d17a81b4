/*
 * Checks the first launch with SMS and notification permissions denied. It expects the idle status
 * card, the setup form shown in place of the connected actions, and one request for exactly those
 * two permissions in that order.
 */
package xyz.brirotec.smsgateway

import android.Manifest
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainScreenTest : DeviceTest() {
    @Test
    fun opensOnTheIdleCardWithTheSetupFormAndAsksForPermissions() {
        // Denied here because DeviceTest grants both before each test.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch()
        assertEquals(activity.getString(R.string.status_idle), activity.text(R.id.status_title))
        assertEquals(activity.getString(R.string.status_idle_detail), activity.text(R.id.status_detail))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.setup).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.connected_actions).visibility)
        assertEquals(listOf(Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }
}
