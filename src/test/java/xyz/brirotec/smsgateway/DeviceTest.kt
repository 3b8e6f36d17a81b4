package xyz.brirotec.smsgateway

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import gatewayserver.GatewayServer
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSubscriptionManager

/**
 * What every test needs: the device as the OS gives it (SMS, notification and camera permissions,
 * telephony messaging with a default SMS subscription, a camera), a fresh GatewayStore, and the
 * gateway server stand-in in-process.
 */
@RunWith(RobolectricTestRunner::class)
abstract class DeviceTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var server: GatewayServer
    private val services = mutableListOf<ServiceController<GatewayService>>()

    @Before
    fun device() {
        val store = GatewayStore::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (store.get(null) as GatewayStore?)?.close()
        store.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
        server = GatewayServer()
    }

    @After
    fun close() {
        stopServices()
        server.close()
    }

    fun stopServices() {
        services.forEach { it.destroy() }
        services.clear()
    }

    /** Runs the main looper until [done] holds, as the OS would while the app's work comes back. */
    fun settle(done: () -> Boolean) {
        for (wait in 1..1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("not settled")
    }

    /** The launched MainActivity's controller, through which the OS hands it later intents. */
    lateinit var screen: ActivityController<MainActivity>

    /** Lets [seconds] pass on the main looper's clock, running what falls due. */
    fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun launch(intent: Intent? = null): MainActivity {
        screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle { true }
        return screen.get()
    }

    fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun MainActivity.click(id: Int) {
        findViewById<Button>(id).performClick()
        settle { true }
    }

    /** Typed entry, then Connect; [token] defaults to one that the server issued. */
    fun MainActivity.connect(token: String = server.issueToken(), name: String = "Front desk") {
        if (!findViewById<EditText>(R.id.server).isShown) click(R.id.manual_toggle)
        findViewById<EditText>(R.id.server).setText(server.url)
        findViewById<EditText>(R.id.token).setText(token)
        findViewById<EditText>(R.id.device_name).setText(name)
        click(R.id.connect_button)
        settle { findViewById<Button>(R.id.connect_button).isEnabled }
    }

    /** Plays the OS: hands the app's last start request to GatewayService, created if not running. */
    fun startService(): GatewayService {
        val intent = shadowOf(app).nextStartedService ?: error("no start request")
        if (services.isEmpty()) services += Robolectric.buildService(GatewayService::class.java, intent).create()
        return services[0].withIntent(intent).startCommand(0, 1).get()
    }

    /** The next message of [type] that the server received from the socket. */
    fun next(type: String): JSONObject {
        var found: JSONObject? = null
        settle {
            generateSequence { server.received.poll() }.firstOrNull { it.getString("type") == type }?.let { found = it }
            found != null
        }
        return found!!
    }
}
