package xyz.brirotec.smsgateway

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, its host. Not a test: `mvn test` does not run it, README
 * names its command. It launches the activity that the manifest gives the launcher intent or, given
 * -Dlink=<provisioning link>, the one that the manifest routes the link to, with the link as the
 * intent's data as the OS hands it over; lets it settle and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val packageManager = RuntimeEnvironment.getApplication().packageManager
        val link = System.getProperty("link").orEmpty()
        val intent = if (link.isBlank()) {
            packageManager.getLaunchIntentForPackage("xyz.brirotec.smsgateway")!!
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).apply {
                val target = packageManager.resolveActivity(this, 0)!!.activityInfo
                component = ComponentName(target.packageName, target.name)
            }
        }
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        fun show(label: String, id: Int) {
            val view = activity.findViewById<TextView>(id)
            if (view.isShown) println("$label: ${view.text}")
        }
        println("== ${activity.javaClass.simpleName}")
        show("kicker", R.id.status_kicker)
        show("title", R.id.status_title)
        show("detail", R.id.status_detail)
        show("meta", R.id.status_meta)
        show("device name", R.id.device_name)
        show("server", R.id.server)
        val setup = activity.findViewById<View>(R.id.setup).isShown
        println(if (setup) "setup form shown" else "connected actions shown")
    }
}
