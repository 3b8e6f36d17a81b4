package xyz.brirotec.smsgateway

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test

class MainScreenTest : DeviceTest() {
    @Test
    fun opensOnTheIdleCardWithTheSetupForm() {
        val activity = launch()
        assertEquals(activity.getString(R.string.status_idle), activity.text(R.id.status_title))
        assertEquals(activity.getString(R.string.status_idle_detail), activity.text(R.id.status_detail))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.setup).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.connected_actions).visibility)
    }
}
