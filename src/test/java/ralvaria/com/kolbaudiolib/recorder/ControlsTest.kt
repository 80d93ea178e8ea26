/*
 * Drives BoundView with touch events and checks its pins and listener reports. It then draws
 * BoundView, RecordView and WaveformLayerView into bitmaps and reads single pixels. The listener
 * logs each callback as text in calls, in order, so a test can compare the whole sequence.
 * Attribute colours are pure primaries, so each pixel shows which part drew it.
 */
package ralvaria.com.kolbaudiolib.recorder

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.view.MotionEvent
import android.view.View
import audio.R
import example.attrs
import example.drag
import example.sized
import example.touch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import ui.trim.Marker
import ui.trim.RoundedHandle

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ControlsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty log.
     */
    private val calls = mutableListOf<String>()

    /** A 1000 x 300 BoundView (pins 0..100 and 900..1000) whose listener records into calls. */
    private fun boundView() = BoundView(
        context, attrs(R.attr.startHandleColor to "#FF0000FF", R.attr.endHandleColor to "#FF00FF00", R.attr.strokeColor to "#FFFF0000")
    ).sized(1000, 300).apply {
        setOnChangeBoundListener(object : BoundView.OnBoundChangeListener {
            override fun onStartChanged(position: Int) { calls += "start $position" }
            override fun onBoundsChanged(start: Int, end: Int) { calls += "bounds $start $end" }
            override fun onEndChanged(position: Int) { calls += "end $position" }
        })
    }

    /**
     * Draws the view at its laid-out size into a new bitmap, where unpainted pixels read 0.
     */
    private fun View.drawn() = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

    @Test
    fun draggingTheStartPinReportsTheStart() {
        val view = boundView()
        view.drag(50, 250)
        // Reports trail the start pin by 50: pressing at 50 reports start 0 and moving to 250
        // reports 200, while the end pin at 950 is reported as 800.
        assertEquals(listOf("start 0", "bounds 0 800", "start 200", "bounds 200 800"), calls)
        assertEquals(250, view.getStart())
        // A press at y 50, above the y 250 the drags use, is not consumed.
        assertFalse(view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 500, y = 50)))
    }

    @Test
    fun twoFingersDragBothPins() {
        val view = boundView()
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 50))
        // The second pointer goes down with index 1 shifted into the action, and one move then
        // carries both fingers.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 950))
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 950))
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 850))
        assertEquals(listOf(150, 850), listOf(view.getStart(), view.getEnd()))
        // Start 150 and end 850 are reported as 100 and 700; the end's report is 150 below its
        // position.
        assertEquals("bounds 100 700", calls.last())
    }

    @Test
    fun pinsNeitherCrossNorLeaveTheView() {
        val view = boundView()
        // Dragging past either side clamps: the start stops at 850, 100 left of the end at 950,
        // and at 51 on the left; the end stops at 949 and at 151, 100 right of the start.
        view.drag(50, 3000)
        assertEquals(850, view.getStart())
        view.drag(850, -5000)
        assertEquals(51, view.getStart())
        view.drag(950, 5000)
        assertEquals(949, view.getEnd())
        view.drag(949, -5000)
        assertEquals(151, view.getEnd())
        // The second-to-last report is end 1, which is 151 less 150.
        assertEquals("end 1", calls[calls.size - 2])
    }

    @Test
    fun boundViewDrawsRegionsPinsAndMarkers() {
        val bitmap = boundView().drawn()
        // The endHandleColor fills the middle at (500, 50), the strokeColor shows at (950, 50),
        // and the startHandleColor shows at two points in the lower part.
        assertEquals(Color.GREEN, bitmap.getPixel(500, 50))
        assertEquals(Color.RED, bitmap.getPixel(950, 50))
        assertEquals(Color.BLUE, bitmap.getPixel(100, 205))
        assertEquals(Color.BLUE, bitmap.getPixel(915, 243))
    }

    @Test
    fun recordViewDrawsItsCursorAtAFractionOfItsWidth() {
        val view = RecordView(context, attrs(R.attr.cursorColor to "#FFFF0000")).sized(400, 100).apply { setCursor(0.25) }
        // 0.25 of 400 puts the cursor at x 100; x 120 stays 0, so the line is narrow and nothing
        // else is painted there.
        assertEquals(listOf(Color.RED, 0), view.drawn().let { listOf(it.getPixel(100, 50), it.getPixel(120, 50)) })
        val plain = RecordView(context, null).sized(400, 100).apply { setCursor(0.25) }
        // Without attributes, the cursor defaults to black.
        assertEquals(Color.BLACK, plain.drawn().getPixel(100, 50))
    }

    @Test
    fun waveformLayerHidesEdgeLinesAndDrawsItsCursorOnTop() {
        val view = WaveformLayerView(context, attrs(R.attr.strokeColor to "#FFFF0000")).sized(400, 100).apply {
            startSquare = RoundedHandle(0, 0, 60, 100, 0f).apply { configurePaint(Color.YELLOW, Paint.Style.FILL, 2f) }
            startLine = Marker(Point(100, 0), Point(100, 100)).apply { setColorAndWidth(Color.BLUE, 2f) }
            endLine = Marker(Point(300, 0), Point(300, 100)).apply { setColorAndWidth(Color.GREEN, 2f) }
            // Cursor 0.1 of 400 is x 40, inside the yellow square, and the red strokeColor shows
            // there on top.
            setCursor(0.1)
            start = 1
            end = 399
        }
        val edges = view.drawn()
        // With start 1 and end 399, neither marker is drawn, and (2, 2) stays empty.
        assertEquals(listOf(0, 0), listOf(edges.getPixel(100, 50), edges.getPixel(300, 50)))
        assertEquals(listOf(Color.YELLOW, Color.RED, 0), listOf(edges.getPixel(20, 50), edges.getPixel(40, 50), edges.getPixel(2, 2)))
        // With start 100 and end 300, both markers draw in their own colours.
        view.start = 100
        view.end = 300
        val inside = view.drawn()
        assertEquals(listOf(Color.BLUE, Color.GREEN), listOf(inside.getPixel(100, 50), inside.getPixel(300, 50)))
    }
}
