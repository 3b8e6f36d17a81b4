/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common): see BarcodeScanning.kt.
 */
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(internal val mediaImage: Image) {
    companion object {
        /** The rotation is not kept: a QR code reads the same in any orientation. */
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image)
    }
}
