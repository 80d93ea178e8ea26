/*
 * Builds the example's controls screen, along with helpers the control tests share: laying a view
 * out at a size, multi-pointer touch events, attribute sets and a one-finger pin drag. The example
 * stacks a BoundView, a RecordView and a WaveformLayerView in a column 300, 150 and 150 high. It
 * drags both pins and copies the resulting bounds onto the waveform's handles and markers. It then
 * draws the whole column into a 1000 x 600 bitmap saved as PNG.
 */
package example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import audio.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ralvaria.com.kolbaudiolib.recorder.BoundView
import ralvaria.com.kolbaudiolib.recorder.RecordView
import ralvaria.com.kolbaudiolib.recorder.WaveformLayerView
import ui.trim.Marker
import ui.trim.RoundedHandle
import java.io.File

/** Lays a view out at w x h. */
fun <V : View> V.sized(w: Int, h: Int) = apply {
    // EXACTLY specs force the size whatever the layout params say; layout then places the view at
    // the origin so it can be drawn straight into a bitmap.
    measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
    layout(0, 0, w, h)
}

/** A touch event with one pointer (ids 0, 1, ...) at each x, all at y. */
fun touch(action: Int, vararg xs: Int, y: Int = 250): MotionEvent = MotionEvent.obtain(
    0, 0, action, xs.size,
    Array(xs.size) { MotionEvent.PointerProperties().apply { id = it } },
    Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it].toFloat(); this.y = y.toFloat() } },
    0, 0, 1f, 1f, 0, 0, 0, 0
)

/** An attribute set with each (attribute, value). */
fun attrs(vararg values: Pair<Int, String>) =
    Robolectric.buildAttributeSet().apply { values.forEach { addAttribute(it.first, it.second) } }.build()

/** Drags the pin under fromX to toX with one finger. */
fun BoundView.drag(fromX: Int, toX: Int) {
    // A first move at the starting x comes before the real move; on ControlsTest's view each move
    // reports once, so drag(50, 250) gives start 0, then start 200.
    onTouchEvent(touch(MotionEvent.ACTION_DOWN, fromX))
    onTouchEvent(touch(MotionEvent.ACTION_MOVE, fromX))
    onTouchEvent(touch(MotionEvent.ACTION_MOVE, toX))
    onTouchEvent(touch(MotionEvent.ACTION_UP, toX))
}

/**
 * The controls example: BoundView, RecordView and WaveformLayerView on an activity, their pins
 * dragged and cursors set as a screen would, drawn by their own code into the PNG that the system
 * property "png" names (target/controls.png by default).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ControlsExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bound = BoundView(activity, attrs(R.attr.startHandleColor to "#FF1565C0", R.attr.endHandleColor to "#FF90CAF9", R.attr.strokeColor to "#FFE0E0E0"))
        val record = RecordView(activity, attrs(
            R.attr.backgroundColor to "#FFFFFFFF", R.attr.cursorColor to "#FF000000", R.attr.lineColor to "#FFD32F2F",
            R.attr.lineWidth to "4dp", R.attr.maxDuration to "60"
        ))
        val waveform = WaveformLayerView(activity, attrs(R.attr.baseColor to "#FF263238", R.attr.strokeColor to "#FFFF9800"))
        val screen = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(bound, LinearLayout.LayoutParams(1000, 300))
            addView(record, LinearLayout.LayoutParams(1000, 150))
            addView(waveform, LinearLayout.LayoutParams(1000, 150))
        }
        activity.setContentView(screen)
        // 300 + 150 + 150 makes the 600 that the bitmap below uses; measuring by hand fixes the
        // children's sizes before drawing.
        screen.sized(1000, 600)

        bound.setOnChangeBoundListener(object : BoundView.OnBoundChangeListener {
            override fun onStartChanged(position: Int) = println("onStartChanged $position")
            override fun onBoundsChanged(start: Int, end: Int) = println("onBoundsChanged $start $end")
            override fun onEndChanged(position: Int) = println("onEndChanged $position")
        })
        println("drag the start pin from 50 to 250, then the end pin from 950 to 700")
        bound.drag(50, 250)
        bound.drag(950, 700)
        record.setCursor(0.25)
        // Reads the bounds as any Number and converts them, since the handles and markers take Int
        // positions.
        val (start, end) = listOf(bound.getStart(), bound.getEnd()).map { (it as Number).toInt() }
        waveform.apply {
            // Shading runs from 0 to start and from end to the right edge, the end square being
            // 1000 - end wide; toInt is needed because the literal exceeds Int.MAX_VALUE and is
            // typed Long.
            startSquare = RoundedHandle(0, 0, start, 150).apply { paint.color = 0x8090CAF9.toInt() }
            endSquare = RoundedHandle(end, 0, 1000 - end, 150).apply { paint.color = 0x8090CAF9.toInt() }
            startLine = Marker(Point(start, 0), Point(start, 150)).apply { setColorAndWidth(0xFF1565C0.toInt(), 4f) }
            endLine = Marker(Point(end, 0), Point(end, 150)).apply { setColorAndWidth(0xFF1565C0.toInt(), 4f) }
            // The waveform's own start and end decide whether the edge markers are drawn; in
            // ControlsTest, start 1 and end 399 leave them out.
            this.start = start
            this.end = end
            setCursor(0.5)
        }

        // The path comes from the "png" property when it is set; FileOutputStream does not create
        // missing directories, so the parent must already exist.
        val png = File(System.getProperty("png") ?: "target/controls.png")
        val bitmap = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888)
        // Each child paints itself through its own drawing code into the shared bitmap.
        screen.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${png.absolutePath}")
    }
}
