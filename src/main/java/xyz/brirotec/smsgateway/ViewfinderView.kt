package xyz.brirotec.smsgateway

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Dims the whole view and cuts a transparent rounded square out of its center,
 * outlined with a stroke.
 */
class ViewfinderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * Alpha 0x99 is about 60% opaque black.
     */
    private val dim = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99000000.toInt() }
    private val clear = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f * resources.displayMetrics.density
        color = 0xFF7DCFB6.toInt()
    }
    private val frame = RectF()

    init {
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        // Isolated layer so the PorterDuff CLEAR actually punches a transparent hole
        // instead of clearing to black on opaque surfaces.
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), dim)

        // Example: 1080x1920 px gives size 734.4, left 172.8, and top raised 36dp above the
        // vertical center.
        val size = minOf(width, height) * 0.68f
        val left = (width - size) / 2f
        val top = (height - size) / 2f - 36f * resources.displayMetrics.density
        frame.set(left, top, left + size, top + size)

        val r = 22f * resources.displayMetrics.density
        canvas.drawRoundRect(frame, r, r, clear)
        // The stroke is drawn after the clear so the outline sits over the hole's edge.
        canvas.drawRoundRect(frame, r, r, stroke)
        // Restoring composites the layer with its hole onto the canvas.
        canvas.restoreToCount(layer)
    }
}
