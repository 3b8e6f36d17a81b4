/*
 * Stand-in for CameraX's PreviewView (androidx.camera.view), which no registry here serves: it
 * shows what the camera stand-in sees.
 */
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.camera.core.Preview

class PreviewView(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    val surfaceProvider = Preview.SurfaceProvider(::setImageBitmap)
}
