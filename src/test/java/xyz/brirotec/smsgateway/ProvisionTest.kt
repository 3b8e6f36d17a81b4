/*
 * Checks provisioning by link and by QR code. A smsboot provision link fills the setup form
 * whether it arrives at launch or later, and a scanned code does the same through ScanActivity's
 * result. Wrong codes, a missing or denied camera and malformed links change nothing. The test
 * plays the OS: it opens ScanActivity from MainActivity's recorded request and hands its result
 * back, while ProcessCameraProvider.picture sets what the camera sees.
 */
package xyz.brirotec.smsgateway

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ProvisionTest : DeviceTest() {
    /**
     * Builds a provision link with a fresh server token by default; each argument can be swapped
     * to make exactly one part invalid.
     */
    private fun link(token: String = server.issueToken(), url: String = server.url, scheme: String = "smsboot") =
        "$scheme://provision?url=$url&token=$token&name=Lobby"

    /** A QR code of [text], as a picture for the camera. */
    private fun qr(text: String): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        // Row-major fill: index it maps to column it % 300 and row it / 300. Set modules become
        // opaque black and the others -1, which is opaque white in ARGB.
        val pixels = IntArray(300 * 300) { if (matrix[it % 300, it / 300]) 0xFF000000.toInt() else -1 }
        return Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888)
    }

    /** Plays the OS: opens the ScanActivity that [main] asked for. */
    private fun openScanner(main: MainActivity, request: Intent = shadowOf(main).nextStartedActivityForResult.intent) =
        Robolectric.buildActivity(ScanActivity::class.java, request).setup()

    @After
    fun nothingInFront() {
        ProcessCameraProvider.picture = null
    }

    @Test
    fun linkFillsTheFormAtLaunchAndLater() {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link()))
        // The manifest must route the link's VIEW intent to MainActivity for the rest of the test
        // to mean anything.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        val activity = launch(view)
        assertEquals(server.url, activity.text(R.id.server))
        assertEquals("Lobby", activity.text(R.id.device_name))
        assertEquals(activity.getString(R.string.code_ready, "localhost"), activity.text(R.id.status_detail))
        // The link is taken off the intent once it has been read.
        assertNull(activity.intent.data)

        activity.click(R.id.connect_button)
        settle { GatewayPrefs.load(app) != null }
        val later = link()
        // A second link arrives through onNewIntent after a registration was saved; it refills the
        // token and shows the setup form again.
        screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(later)))
        settle { true }
        assertEquals(Uri.parse(later).getQueryParameter("token"), activity.text(R.id.token))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.setup).visibility)
    }

    @Test
    fun scannedCodeFillsTheForm() {
        val main = launch()
        ProcessCameraProvider.picture = qr(link())
        main.click(R.id.scan_button)
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val scan = openScanner(main, request)
        // ScanActivity finishes on its own once it decodes a provision link.
        settle { scan.get().isFinishing }
        // Delivers ScanActivity's result code and data back to MainActivity for the recorded
        // request, as the OS would.
        shadowOf(main).receiveResult(request, shadowOf(scan.get()).resultCode, shadowOf(scan.get()).resultIntent)
        scan.destroy()
        settle { true }
        assertEquals(server.url, main.text(R.id.server))
        assertEquals(main.getString(R.string.code_ready, "localhost"), main.text(R.id.status_detail))
    }

    @Test
    fun wrongCodesDeniedCameraAndBadLinksChangeNothing() {
        val main = launch()
        ProcessCameraProvider.picture = qr("https://example.com/menu")
        main.click(R.id.scan_button)
        val scan = openScanner(main)
        // A readable QR code that is not a provision link only changes the hint, and the scanner
        // stays open.
        settle { scan.get().findViewById<TextView>(R.id.scan_hint).text == main.getString(R.string.scan_wrong) }
        assertFalse(scan.get().isFinishing)
        scan.get().findViewById<Button>(R.id.torch).performClick()
        assertTrue(ProcessCameraProvider.torchLit)
        scan.get().findViewById<Button>(R.id.close_scan).performClick()
        assertTrue(scan.get().isFinishing)
        scan.pause().stop().destroy()

        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        main.click(R.id.scan_button)
        // Without the camera feature, no scan is started and the manual entry opens instead.
        assertNull(shadowOf(main).nextStartedActivityForResult)
        assertEquals(main.getString(R.string.no_camera), main.text(R.id.status_detail))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.manual).visibility)

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val denied = Robolectric.buildActivity(ScanActivity::class.java).setup()
        val asked = shadowOf(denied.get()).lastRequestedPermission
        // Answers the camera permission request that ScanActivity raised during setup as if the
        // user had denied it.
        denied.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        settle { true }
        assertEquals(main.getString(R.string.camera_denied), denied.get().findViewById<TextView>(R.id.scan_error).text)
        assertEquals(View.VISIBLE, denied.get().findViewById<View>(R.id.allow_camera).visibility)
        assertFalse(denied.get().findViewById<View>(R.id.torch).isEnabled)
        denied.destroy()

        // Three bad links: a token that is too short, an http server URL, and a scheme other than
        // smsboot. Each must leave the form empty and the earlier status unchanged.
        for (bad in listOf(link(token = "short"), link(url = server.url.replace("https", "http")), link(scheme = "https"))) {
            screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(bad)))
            settle { true }
            assertEquals("", main.text(R.id.server))
            assertEquals(main.getString(R.string.no_camera), main.text(R.id.status_detail))
        }
    }
}
