/*
 * A line segment with its own paint, drawn from start to end; setX moves both endpoints to one x,
 * so the line stays vertical while its y range is unchanged.
 */
package ui.trim

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point

class Marker(val start: Point, val end: Point) {
    private val paint = Paint()

    constructor() : this(Point(), Point())

    fun setColorAndWidth(color: Int, width: Float) {
        paint.color = color
        paint.isAntiAlias = true
        paint.strokeWidth = width
    }

    fun draw(canvas: Canvas) {
        canvas.drawLine(
            start.x.toFloat(),
            start.y.toFloat(),
            end.x.toFloat(),
            end.y.toFloat(),
            paint
        )
    }

    fun setX(x: Int) {
        start.x = x
        end.x = x
    }
}
