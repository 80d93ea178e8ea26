/*
 * Draws the trim overlay on a waveform: two rounded handles, optional start and end marker lines
 * and a playback cursor, all clipped to a rounded rectangle. Callers set the handles, markers and
 * start and end from outside, and setCursor places the cursor as a fraction of the width. The
 * cursor is recomputed when the size changes, so it stays at the same fraction of the width.
 */
package ralvaria.com.kolbaudiolib.recorder

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import audio.R
import ui.trim.Marker
import ui.trim.RoundedHandle

class WaveformLayerView : View {

    private var baseColor: Int = 0
    private var strokeColor: Int = 0

    var start: Int? = null

    var end: Int? = null

    var startSquare = RoundedHandle()
    var endSquare = RoundedHandle()
    var startLine = Marker()
    var endLine = Marker()
    private var cursorPosition: Double = -1.0
    private var cursor: Marker = Marker()

    private fun updateCursor() {
        (measuredWidth * cursorPosition).toInt().let {
            with(cursor) {
                start.set(it, 2)
                end.set(it, measuredHeight - 2)
                setColorAndWidth(strokeColor, 2F)
            }
        }
    }

    private fun readAttributes(attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, R.styleable.WaveformLayerView).apply {
            baseColor = getColor(R.styleable.WaveformLayerView_baseColor, Color.BLACK)
            strokeColor = getColor(R.styleable.WaveformLayerView_strokeColor, Color.BLACK)
            recycle()
        }
    }

    /**
     * Kept as fields and reset on each draw, so onDraw does not allocate a new Path and RectF
     * every frame.
     */
    private val clipPath = Path()
    private val clipRect = RectF()

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Clip everything to a rounded rectangle
        clipPath.reset()
        canvas.clipBounds.let { clipRect.set(
            it.left.toFloat(),
            it.top.toFloat(),
            it.right.toFloat(),
            it.bottom.toFloat())
        }
        // A corner radius of 20 px keeps the handles and lines inside the rounded outline.
        clipPath.addRoundRect(clipRect, 20F, 20F, Path.Direction.CW)
        canvas.clipPath(clipPath)

        startSquare.draw(canvas)
        endSquare.draw(canvas)
        // A marker within 1 px of either edge is not drawn, so a trim at the very start or end
        // shows no line.
        if (start != null && start!! > 1) startLine.draw(canvas)
        if (end != null && end!! < measuredWidth - 1) endLine.draw(canvas)
        cursor.draw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateCursor()
    }

    fun setCursor(cursor: Double) {
        cursorPosition = cursor
        updateCursor()
        invalidate()
    }

    constructor(context: Context, attr: AttributeSet?) : super(context, attr) {
        init(attr)
    }

    private fun init(attr: AttributeSet?) {
        readAttributes(attr)
    }
}
