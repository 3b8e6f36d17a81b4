/*
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle), which no registry here
 * serves: the camera is a device. Only the members that ScanActivity calls, and the device's state:
 * picture, what the run puts in front of the camera, and torchLit. The future comes from Guava.
 */
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        bound += useCases
        useCases.forEach { it.bind() }
        return Camera()
    }

    fun unbindAll() {
        bound.forEach { it.unbind() }
        bound.clear()
    }

    companion object {
        /** The picture in front of the camera, or null while it sees nothing. */
        @Volatile var picture: Bitmap? = null

        /** Whether the torch is lit. */
        @Volatile var torchLit = false
            internal set

        private val instance = ProcessCameraProvider()

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
