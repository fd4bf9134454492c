/*
 * Draws a fixed schematic centred in the view: a landscape device on the left, an arrow, and a
 * portrait device on the right whose screen is either fully filled or black with a letterboxed
 * band. Colours come from the theme's primary and primary container attributes. Whether the right
 * screen is filled is read from the "config" preferences on every draw. All sizes are dp offsets
 * from the centre multiplied by density.
 */
package net.renvezo.galaxycapture

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import com.google.android.material.color.MaterialColors

class RecordingPreview(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val dp = resources.displayMetrics.density
        val cx = width / 2f
        val cy = height / 2f
        val primary = MaterialColors.getColor(this, androidx.appcompat.R.attr.colorPrimary)
        val primaryContainer = MaterialColors.getColor(this, com.google.android.material.R.attr.colorPrimaryContainer)

        // Left device with its screen and a dot
        paint.color = primary
        // The outer body is drawn in primary, then a screen inset by 5 dp on each side; at density
        // 2 the body spans from cx - 252 px to cx - 68 px.
        canvas.drawRoundRect(cx - 126 * dp, cy - 26 * dp, cx - 34 * dp, cy + 26 * dp, 12 * dp, 12 * dp, paint)
        paint.color = primaryContainer
        canvas.drawRoundRect(cx - 121 * dp, cy - 21 * dp, cx - 39 * dp, cy + 21 * dp, 8 * dp, 8 * dp, paint)
        paint.color = primary
        canvas.drawCircle(cx - 98 * dp, cy - 7 * dp, 6 * dp, paint)
        // Arrow between the two devices
        paint.strokeWidth = 2 * dp
        // Stroke width only matters for these lines; the paint keeps its default fill style, so
        // the shapes drawn later ignore it.
        canvas.drawLine(cx - 10 * dp, cy, cx + 18 * dp, cy, paint)
        canvas.drawLine(cx + 10 * dp, cy - 8 * dp, cx + 18 * dp, cy, paint)
        canvas.drawLine(cx + 10 * dp, cy + 8 * dp, cx + 18 * dp, cy, paint)
        // This is the right device's body, still in primary from the dot above.
        canvas.drawRoundRect(cx + 48 * dp, cy - 44 * dp, cx + 100 * dp, cy + 44 * dp, 12 * dp, 12 * dp, paint)

        val prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE)
        // Both keys must be true; with nothing saved, "enabled" defaults to false, so the preview
        // shows the unrotated form.
        val rotated = prefs.getBoolean("enabled", false) && prefs.getBoolean("rotation", true)
        paint.color = if (rotated) primaryContainer else Color.BLACK
        canvas.drawRoundRect(cx + 53 * dp, cy - 39 * dp, cx + 95 * dp, cy + 39 * dp, 8 * dp, 8 * dp, paint)
        if (!rotated) {
            // Letterboxed content band when the output is not rotated
            paint.color = primaryContainer
            canvas.drawRect(cx + 53 * dp, cy - 13 * dp, cx + 95 * dp, cy + 13 * dp, paint)
        }
        paint.color = primary
        // When rotated, a 6 dp dot sits 21 dp above centre; otherwise a 3 dp dot sits 5 dp above
        // centre, inside the 26 dp tall band.
        canvas.drawCircle(cx + 65 * dp, cy + (if (rotated) -21 else -5) * dp, if (rotated) 6 * dp else 3 * dp, paint)
    }
}
