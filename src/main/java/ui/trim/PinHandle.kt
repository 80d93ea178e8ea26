/*
 * A Handle that draws a fixed vector pin shape instead of a plain rectangle, optionally mirrored
 * horizontally. The path is built once against the 46x55 bounds. On each draw, fitRect works out
 * where that shape fits inside the current rect, and the canvas is translated and scaled to map
 * path units onto that area.
 */
package ui.trim

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class PinHandle(
    left: Int,
    top: Int,
    width: Int,
    height: Int,
    private val flipped: Boolean = false
) : Handle(left, top, width, height) {
    enum class ScaleMode {
        AspectFit,
        AspectFill,
        Stretch,
        Center
    }

    private val bounds = Rect(0, 0, 46, 55)
    private val scaledRect = RectF()
    private val path = Path()

    init {
        with(path) {
            reset()
            moveTo(40.37f, -0.0f)
            lineTo(5.13f, -0.0f)
            lineTo(5.13f, -0.0f)
            cubicTo(2.3f, -0.0f, 0.0f, 2.29f, 0.0f, 5.13f)
            lineTo(0.0f, 49.35f)
            lineTo(0.0f, 49.35f)
            cubicTo(0.0f, 52.18f, 2.3f, 54.47f, 5.12f, 54.47f)
            cubicTo(6.67f, 54.47f, 8.13f, 53.77f, 9.11f, 52.57f)
            lineTo(44.37f, 8.32f)
            lineTo(44.35f, 8.35f)
            cubicTo(46.13f, 6.15f, 45.79f, 2.92f, 43.59f, 1.14f)
            cubicTo(42.68f, 0.4f, 41.54f, -0.0f, 40.37f, -0.0f)
            close()
        }
    }

    private fun fitRect(
        mode: ScaleMode,
        src: Rect,
        rect: Rect,
        out: RectF
    ) {
        if (src == rect) {
            out.set(src)
            return
        }
        if (mode == ScaleMode.Stretch) {
            out.set(rect)
            return
        }

        // Example: fitting bounds 46x55 into a 100x90 rect gives dx about 2.17 and dy about 1.64.
        // AspectFit takes 1.64, which gives about 75x90 centered, with roughly 12 pixels of margin
        // on each side.
        val dx = abs(rect.width().toFloat() / src.width())
        val dy = abs(rect.height().toFloat() / src.height())

        val scale = when (mode) {
            ScaleMode.AspectFit -> min(dx, dy)
            ScaleMode.AspectFill -> max(dx, dy)
            ScaleMode.Center -> 1f
            else -> 0f
        }

        val width = abs(src.width() * scale)
        val height = abs(src.height() * scale)

        out.set(
            rect.centerX() - width / 2,
            rect.centerY() - height / 2,
            rect.centerX() + width / 2,
            rect.centerY() + height / 2
        )
    }

    override fun draw(canvas: Canvas) {
        fitRect(ScaleMode.AspectFit, bounds, rect, scaledRect)
        // save and restore keep the translate and scale from affecting anything drawn later on the
        // same canvas.
        canvas.save()
        canvas.translate(scaledRect.left, scaledRect.top)
        if (flipped) {
            // Mirrors the path with a negative x scale after shifting the origin, so the flipped
            // shape extends leftward from the shifted point.
            canvas.translate(89f, 0f)
            canvas.scale(-1f, 1f)
        } else {
            canvas.translate(-14f, 0f)
        }
        canvas.scale(
            scaledRect.width() / bounds.width(),
            scaledRect.height() / bounds.height()
        )
        canvas.drawPath(path, paint)
        canvas.restore()
    }
}
