/*
 * Stand-in for CameraX's core (androidx.camera.core), which no registry here serves: the camera is
 * a device. Only the members that ScanActivity calls. Once bound (ProcessCameraProvider), the
 * camera looks at the picture that the run puts in front of it (ProcessCameraProvider.picture):
 * Preview shows it, and ImageAnalysis hands the analyzer one frame of it at a time, about 30 a
 * second, the next once the last is closed, as a Y8 image whose one plane holds its luminance.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.media.Image
import androidx.camera.lifecycle.ProcessCameraProvider
import java.nio.ByteBuffer
import java.util.concurrent.Executor

class Camera internal constructor() {
    val cameraControl = CameraControl()
}

class CameraControl internal constructor() {
    fun enableTorch(torch: Boolean) {
        ProcessCameraProvider.torchLit = torch
    }
}

class CameraSelector private constructor() {
    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase {
    internal abstract fun bind()
    internal abstract fun unbind()
}

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider {
        fun onSurfaceRequested(picture: Bitmap?)
    }

    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider) {
        surfaceProvider = provider
    }

    override fun bind() {
        surfaceProvider?.onSurfaceRequested(ProcessCameraProvider.picture)
    }

    override fun unbind() = Unit

    class Builder {
        fun build() = Preview()
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
    override fun close()
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    @Volatile private var bound = false

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    override fun bind() {
        bound = true
        capture()
    }

    override fun unbind() {
        bound = false
    }

    private fun capture() {
        val executor = executor ?: return
        val analyzer = analyzer ?: return
        if (!bound) return
        executor.execute {
            Thread.sleep(33)
            val picture = ProcessCameraProvider.picture
            if (picture == null) capture() else if (bound) analyzer.analyze(Frame(LumaImage(picture)) { capture() })
        }
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

private class Frame(override val image: Image, private val onClose: () -> Unit) : ImageProxy {
    private var closed = false
    override val imageInfo = object : ImageInfo {
        override val rotationDegrees = 0
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        onClose()
    }
}

/** The picture's luminance, one byte a pixel, row after row. */
private class LumaImage(picture: Bitmap) : Image() {
    private val columns = picture.width
    private val rows = picture.height
    private val luma = IntArray(columns * rows).let { pixels ->
        picture.getPixels(pixels, 0, columns, 0, 0, columns, rows)
        ByteArray(pixels.size) {
            val pixel = pixels[it]
            ((Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000).toByte()
        }
    }
    private val plane = object : Plane() {
        override fun getRowStride() = columns
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luma).asReadOnlyBuffer()
    }

    override fun getFormat() = ImageFormat.Y8
    override fun getWidth() = columns
    override fun getHeight() = rows
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = arrayOf(plane)
    override fun close() = Unit
}
