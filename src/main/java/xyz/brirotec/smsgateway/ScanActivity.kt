package xyz.brirotec.smsgateway

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Full-screen barcode scanner. Returns the decoded payload in
 * EXTRA_PAYLOAD via setResult(RESULT_OK). Only QR codes are accepted, and
 * only if they carry a provisioning link for this app — anything else
 * keeps scanning with a hint instead of closing.
 */
class ScanActivity : ComponentActivity() {

    private var provider: ProcessCameraProvider? = null
    private lateinit var scanner: BarcodeScanner
    private lateinit var analysisExecutor: ExecutorService
    private var camera: Camera? = null
    private var torchOn = false
    private var lastInvalid = ""
    // Set once a payload has been delivered so decoding stops
    // (multiple frames can decode in the instant before finish() lands).
    private var delivered = false

    /**
     * Launchers must be registered while the activity is being created, before it is started, so
     * this stays a property initializer.
     */
    private val cameraLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) startCamera() else showCameraDenied()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)

        scanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
        )
        // One thread means frames are analyzed strictly one at a time; onDestroy shuts it down.
        analysisExecutor = Executors.newSingleThreadExecutor()

        findViewById<Button>(R.id.close_scan).setOnClickListener { finish() }
        findViewById<Button>(R.id.torch).setOnClickListener {
            // The state is kept even while camera is still null; startCamera re-applies it once
            // the camera is bound.
            torchOn = !torchOn
            camera?.cameraControl?.enableTorch(torchOn)
        }
        findViewById<Button>(R.id.allow_camera).setOnClickListener {
            // Returns true only after an earlier denial that was not permanent, so the system
            // prompt can still be shown.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                cameraLauncher.launch(Manifest.permission.CAMERA)
            } else {
                // Permanently denied: the system prompt won't reappear, so
                // send the user to the app's settings page instead.
                startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null))
                )
            }
        }

        applyInsets()

        // onResume runs right after this; the started flag keeps the camera from being bound
        // twice.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            cameraLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onResume() {
        super.onResume()
        // Start the camera once the permission has been granted, e.g. after
        // returning from the system Settings page.
        if (!started && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        }
    }

    override fun onDestroy() {
        // Set first so a decode still in flight cannot call setResult or finish on a dying
        // activity.
        delivered = true
        if (::scanner.isInitialized) scanner.close()
        provider?.unbindAll()
        if (::analysisExecutor.isInitialized) analysisExecutor.shutdown()
        super.onDestroy()
    }

    private fun showCameraDenied() {
        findViewById<TextView>(R.id.scan_error).apply {
            visibility = View.VISIBLE
            text = getString(R.string.camera_denied)
        }
        findViewById<Button>(R.id.allow_camera).visibility = View.VISIBLE
        findViewById<Button>(R.id.torch).isEnabled = false
    }

    /**
     * Goes back to false when binding fails, so onResume or the allow button can try again.
     */
    private var started = false

    private fun startCamera() {
        if (started || isDestroyed) return
        started = true
        // This is also the retry path, so clear any leftover error UI from a
        // previous attempt.
        findViewById<TextView>(R.id.scan_error).visibility = View.GONE
        findViewById<Button>(R.id.allow_camera).visibility = View.GONE
        findViewById<Button>(R.id.torch).isEnabled = true

        val future = ProcessCameraProvider.getInstance(this)
        // Run on the main thread because the listener touches views and binds to the lifecycle.
        future.addListener({
            // Guard against the activity dying before the provider resolves.
            if (isDestroyed) return@addListener
            try {
                val cameraProvider = future.get()
                provider = cameraProvider
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(findViewById<PreviewView>(R.id.preview).surfaceProvider)
                }
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(analysisExecutor, ::analyze)
                // Clears earlier bindings so a retry does not bind the use cases a second time.
                cameraProvider.unbindAll()
                camera = cameraProvider.bindToLifecycle(
                    this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis
                )
                // Re-apply a torch toggled before the provider was bound.
                if (torchOn) camera?.cameraControl?.enableTorch(true)
            } catch (e: Exception) {
                // Allow a later retry.
                started = false
                findViewById<TextView>(R.id.scan_hint).text = getString(R.string.camera_failed)
            }
        }, ::runOnUiThread)
    }

    private fun analyze(imageProxy: ImageProxy) {
        @Suppress("DEPRECATION", "UnsafeOptInUsageError")
        val mediaImage = imageProxy.image
        // Every frame must be closed, or CameraX stops delivering new ones.
        if (mediaImage == null || delivered) {
            imageProxy.close()
            return
        }
        try {
            // Passing the rotation lets the scanner see the frame upright whatever the device
            // orientation.
            val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
            scanner.process(image)
                .addOnSuccessListener { codes ->
                    if (delivered) return@addOnSuccessListener
                    // With several codes in view, only the first with a raw value is checked.
                    val payload = codes.firstNotNullOfOrNull { it.rawValue }
                        ?: return@addOnSuccessListener
                    if (ProvisionLink.parse(payload) != null) {
                        delivered = true
                        setResult(RESULT_OK, Intent().putExtra(EXTRA_PAYLOAD, payload))
                        finish()
                    } else if (payload != lastInvalid) {
                        lastInvalid = payload
                        runOnUiThread {
                            findViewById<TextView>(R.id.scan_hint).text = getString(R.string.scan_wrong)
                        }
                    }
                }
                // Close the frame only after processing completes.
                .addOnCompleteListener { imageProxy.close() }
        } catch (_: Exception) {
            // Per-frame failure: never let it crash the analysis loop.
            imageProxy.close()
        }
    }

    /** Pad the bottom bar by the system bar insets plus a fixed margin. */
    private fun applyInsets() {
        val bar = findViewById<View>(R.id.scan_bar)
        // 20 dp in pixels, e.g. 55 px at density 2.75.
        val extra = (20 * resources.displayMetrics.density).toInt()
        bar.setOnApplyWindowInsetsListener { v, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                // Top gets only the fixed margin; left, right and bottom also add the system bar
                // insets.
                v.setPadding(bars.left + extra, extra, bars.right + extra, bars.bottom + extra)
            } else {
                @Suppress("DEPRECATION")
                v.setPadding(
                    insets.systemWindowInsetLeft + extra,
                    extra,
                    insets.systemWindowInsetRight + extra,
                    insets.systemWindowInsetBottom + extra,
                )
            }
            // Returned unconsumed so other views still receive the same insets.
            insets
        }
        // Forces a pass so the padding is applied even if insets were dispatched before the
        // listener was set.
        bar.requestApplyInsets()
    }

    companion object {
        const val EXTRA_PAYLOAD = "provision_payload"
    }
}
