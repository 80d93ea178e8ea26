/*
 * Draws a full-height vertical cursor line whose x position is a fraction of the view width.
 * setCursor stores the fraction and rebuilds the line, and onSizeChanged rebuilds it again so the
 * line follows the new width. Colours, line width and maxDuration are read from XML attributes in
 * the constructor.
 */
package ralvaria.com.kolbaudiolib.recorder

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import audio.R
import ui.trim.Marker

class RecordView : View {

    private var backgroundColor: Int = 0
    private var cursorColor: Int = 0
    private var lineColor: Int = 0
    private var lineWidth: Int = 0
    private var maxDuration: Int = 120
    private var cursorPosition: Double = -1.0
    /**
     * onDraw needs this, so setCursor or a size change must run before the first draw.
     */
    private lateinit var cursor: Marker

    var start: Int? = null

    var end: Int? = null

    private fun updateCursor() {
        (measuredWidth * cursorPosition).toInt().let {
            // A new Marker is created on each update rather than moved.
            cursor = Marker(Point(it, 0), Point(it, measuredHeight))
            cursor.setColorAndWidth(cursorColor, 2F)
        }
    }

    private fun readAttributes(attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, R.styleable.RecordView).apply {
            backgroundColor = getColor(R.styleable.RecordView_backgroundColor, Color.WHITE)
            cursorColor = getColor(R.styleable.RecordView_cursorColor, Color.BLACK)
            lineColor = getColor(R.styleable.RecordView_lineColor, Color.BLACK)
            lineWidth = getDimensionPixelSize(R.styleable.RecordView_lineWidth, 0)
            maxDuration = getInteger(R.styleable.RecordView_maxDuration, 120)
            recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        cursor.draw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        refresh()
        invalidate()
    }

    fun setCursor(cursor: Double) {
        cursorPosition = cursor
        updateCursor()
        invalidate()
    }

    private fun refresh() {
        updateCursor()
    }

    constructor(context: Context, attr: AttributeSet?) : super(context, attr) {
        init(attr)
    }

    private fun init(attr: AttributeSet?) {
        readAttributes(attr)
    }
}
