/*
 * A Handle drawn as a rounded rectangle over its rectF, with a default corner radius of 15.
 */
package ui.trim

import android.graphics.Canvas

class RoundedHandle(
    left: Int,
    top: Int,
    width: Int,
    height: Int,
    private val cornerRadius: Float = 15f
) : Handle(left, top, width, height) {

    constructor() : this(0, 0, 0, 0)

    override fun draw(canvas: Canvas) {
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint)
    }
}
