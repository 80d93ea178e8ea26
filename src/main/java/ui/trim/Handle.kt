/*
 * A mutable axis-aligned box with its own Paint that draws itself as a rect and answers point hit
 * tests; subclasses override draw to render other shapes within the same box.
 */
package ui.trim

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

open class Handle(var left: Int, var top: Int, var width: Int, var height: Int) {
    val paint = Paint()

    // Reused by [rect] and [rectF] on every call.
    private val rectBuffer = Rect()
    private val rectFBuffer = RectF()

    val right: Int
        get() = left + width
    val bottom: Int
        get() = top + height

    val centerX: Int
        get() = left + width / 2

    open fun configurePaint(color: Int, style: Paint.Style, width: Float) {
        paint.color = color
        paint.isAntiAlias = true
        paint.style = style
        paint.strokeWidth = width
    }

    /**
     * Returns the shared buffer, so the object a caller holds changes on the next read of rect.
     */
    val rect: Rect
        get() {
            rectBuffer.set(left, top, right, bottom)
            return rectBuffer
        }

    val rectF: RectF
        get() {
            rectFBuffer.set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
            return rectFBuffer
        }

    open fun draw(canvas: Canvas) {
        canvas.drawRect(rect, paint)
    }

    /**
     * Treats the point as a 1x1 rect, so it hits when left <= x < right and top <= y < bottom.
     */
    fun hitTest(x: Int, y: Int): Boolean {
        return rect.intersect(x, y, x + 1, y + 1)
    }
}
