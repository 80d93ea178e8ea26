/*
 * Shows a pair of draggable trim handles and forwards multi-touch drags to a TrimController that
 * does the hit testing, moving and drawing. The controller is rebuilt on every size change so it
 * matches the current width and height. Handle colours come from XML attributes read once in the
 * constructor. Start and end changes are reported through OnBoundChangeListener, which the
 * controller receives on each move.
 */
package ralvaria.com.kolbaudiolib.recorder

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import audio.R
import ui.trim.TrimController

class BoundView : View {

    private var bounds: TrimController? = null

    private var startHandleColor: Int? = null

    private var endHandleColor: Int? = null

    private var strokeColor: Int? = null

    private var startPosition: Int? = null

    private var endPosition: Int? = null

    private fun createBounds() {
        // Until the first onSizeChanged, bounds is null, so drawing, touches and getStart or
        // getEnd do nothing or return 0.
        bounds = TrimController(
            width,
            height,
            startHandleColor ?: Color.WHITE,
            endHandleColor ?: Color.parseColor("#AA000000"),
            strokeColor ?: Color.parseColor("#000000"),
            startPosition,
            endPosition
        )
        // The stored positions are passed once and then cleared, so later resizes give the
        // controller null positions.
        startPosition = null
        endPosition = null
    }

    private fun readAttributes(attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, R.styleable.BoundView).apply {
            // Attribute defaults always yield a colour here, so the fallback colours in
            // createBounds apply only while these fields are still null.
            startHandleColor = getColor(R.styleable.BoundView_startHandleColor, Color.BLACK)
            endHandleColor = getColor(R.styleable.BoundView_endHandleColor, Color.GRAY)
            strokeColor = getColor(R.styleable.BoundView_strokeColor, Color.GRAY)
            recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        bounds?.draw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        createBounds()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return super.onTouchEvent(event)

        var invalidate = false

        if (arrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN)
                .contains(event.actionMasked)
        ) {
            // Returning false on the first down makes Android skip the rest of the gesture, so
            // only touches that hit a handle produce moves.
            return bounds?.hitTest(event.x.toInt(), event.y.toInt()) ?: false
        }

        if (event.actionMasked == MotionEvent.ACTION_MOVE) {
            val pointerCount = event.pointerCount
            for (i in 0 until pointerCount) {
                val id = event.getPointerId(i)
                // The non-short-circuit or lets every pointer be moved, even after an earlier one
                // already asked for a redraw. bounds!! relies on the gesture having started with a
                // successful hitTest, which needs bounds.
                invalidate = invalidate or bounds!!.onTouchMove(
                    id,
                    event.getX(i).toInt(),
                    event.getY(i).toInt(),
                    changeListener
                )
            }
        }

        if (arrayOf(
                MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL
            ).contains(event.actionMasked)
        ) {
            // actionIndex names the pointer that went up, so the other fingers keep their handles.
            bounds?.releasePointer(event.getPointerId(event.actionIndex))
        }

        if (invalidate) invalidate()
        return true
    }

    interface OnBoundChangeListener {
        fun onStartChanged(position: Int)
        fun onBoundsChanged(start: Int, end: Int)
        fun onEndChanged(position: Int)
    }

    constructor(context: Context, attr: AttributeSet?) : super(context, attr) {
        init(attr)
    }

    private var changeListener: OnBoundChangeListener? = null

    /**
     * Returns the handle's centre x in view pixels, or 0F before layout.
     */
    fun getStart() = bounds?.startHandle?.centerX ?: 0F

    fun getEnd() = bounds?.endHandle?.centerX ?: 0F

    fun setOnChangeBoundListener(listener: OnBoundChangeListener) {
        changeListener = listener
    }

    private fun init(attr: AttributeSet?) {
        readAttributes(attr)
    }
}
