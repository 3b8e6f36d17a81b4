/*
 * Stand-in for ML Kit's barcode scanner (com.google.mlkit.vision.barcode). ML Kit is served, but
 * its decoder is native code built for Android's C library and cannot run on this JVM. Only the
 * members that ScanActivity calls; the decoding is handed on to ZXing core. It reads QR codes, the
 * one format that ScanActivity asks for, from the luminance plane of the frame.
 */
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.Closeable

interface BarcodeScanner : Closeable {
    fun process(image: InputImage): Task<List<Barcode>>
}

class BarcodeScannerOptions private constructor() {
    class Builder {
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = this
        fun build() = BarcodeScannerOptions()
    }
}

object BarcodeScanning {
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = object : BarcodeScanner {
        private val reader = QRCodeReader()

        override fun process(image: InputImage): Task<List<Barcode>> {
            val frame = image.mediaImage
            val plane = frame.planes[0]
            val luma = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
            val source = PlanarYUVLuminanceSource(luma, plane.rowStride, frame.height, 0, 0, frame.width, frame.height, false)
            return try {
                Tasks.forResult(listOf(Barcode(reader.decode(BinaryBitmap(HybridBinarizer(source))).text)))
            } catch (e: ReaderException) {
                Tasks.forResult(emptyList())
            }
        }

        override fun close() = Unit
    }
}
