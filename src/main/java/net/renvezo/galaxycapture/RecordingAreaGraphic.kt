/*
 * Draws a white outline icon in a 48×96 design space stretched to the drawable's bounds.
 */
package net.renvezo.galaxycapture

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** Draws the recorded area: a single window or the full screen. */
internal class RecordingAreaGraphic(private val window: Boolean) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        val count = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Scaling applies to strokes too: bounds of 24×48 halve every coordinate and the 1.8
        // stroke becomes 0.9px.
        canvas.scale(bounds.width() / 48f, bounds.height() / 96f)
        // Style is reset on each draw because the full-screen branch leaves the paint in FILL.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.8f
        if (window) {
            canvas.drawRoundRect(9f, 34f, 39f, 68f, 3f, 3f, paint)
            canvas.drawLine(9f, 42f, 39f, 42f, paint)
            canvas.drawLine(13f, 38f, 15f, 38f, paint)
        } else {
            canvas.drawRoundRect(8f, 16f, 40f, 80f, 3f, 3f, paint)
            canvas.drawLine(8f, 26f, 40f, 26f, paint)
            // The three blocks inside the screen outline are filled rather than stroked.
            paint.style = Paint.Style.FILL
            canvas.drawRoundRect(13f, 33f, 35f, 45f, 2f, 2f, paint)
            canvas.drawRoundRect(13f, 50f, 22f, 63f, 2f, 2f, paint)
            canvas.drawRoundRect(26f, 50f, 35f, 63f, 2f, 2f, paint)
        }
        // Undoes the translate and scale so the caller's canvas is unchanged.
        canvas.restoreToCount(count)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    /**
     * Reported translucent because only the drawn shapes cover pixels.
     */
    @Deprecated("Required Drawable contract")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
