/*
 * Drives a two-handle trim selector: start and end PinHandles along the bottom, a vertical marker
 * at each handle's inner edge, and two filled regions. onTouchMove ties each pointer to the handle
 * it touches and moves that handle by the pointer's x delta. clampToBounds, constrainHandle and
 * layoutHandles then keep the handles inside the width and apart, and the listener receives the
 * new positions. draw reads the handle positions each frame, so the markers follow the handles.
 * releasePointer must be called to end a drag.
 */
package ui.trim

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import ralvaria.com.kolbaudiolib.recorder.BoundView

class TrimController(
    private val width: Int,
    private val height: Int,
    markerColor: Int,
    leftRegionColor: Int,
    rightRegionColor: Int,
    startInit: Int?,
    endInit: Int?
) {
    /**
     * Placed so its right edge sits at startInit, which defaults to 100. Both handles fill the
     * bottom 90 pixels, from height - 90 to height.
     */
    val startHandle =
        PinHandle(
            left = (startInit ?: 100) - 100,
            top = height - 100 + 10,
            width = 100,
            height = 90,
            flipped = true
        )

    val endHandle =
        PinHandle(
            left = endInit ?: (width - 100),
            top = height - 100 + 10,
            width = 100,
            height = 90
        )

    private val startMarker =
        Marker(
            start = Point(startInit ?: 100, 20),
            end = Point(startInit ?: 100, height - 16)
        )

    private val endMarker =
        Marker(
            start = Point(endInit ?: (width - 100), 20),
            end = Point(endInit ?: (width - 100), height - 16)
        )

    private val leftRegion =
        Handle(
            left = 0,
            top = 0,
            width = 0,
            height = 0
        )

    private val rightRegion =
        Handle(
            left = 0,
            top = 0,
            width = width,
            height = height - 100
        )

    /**
     * Indexed by pointer id, so ids must be below 10.
     */
    private val activeHandles = Array<Handle?>(10) { null }
    private val touchOrigins = Array(10) { 0 }

    init {
        startHandle.configurePaint(markerColor, Paint.Style.FILL, 2f)
        endHandle.configurePaint(markerColor, Paint.Style.FILL, 2f)

        startMarker.setColorAndWidth(markerColor, 2f)
        endMarker.setColorAndWidth(markerColor, 2f)

        rightRegion.configurePaint(rightRegionColor, Paint.Style.FILL, 2f)
        leftRegion.configurePaint(leftRegionColor, Paint.Style.FILL, 2f)

        layoutHandles()
    }

    private fun layoutHandles() {
        leftRegion.left = startHandle.left
        leftRegion.top = 0
        // Example: width 1000 with no init values gives start left 0 and end left 900, so this
        // region spans x 0 to 800, a width equal to the gap between startHandle.right and
        // endHandle.left.
        leftRegion.width = endHandle.left - startHandle.left - 100
        leftRegion.height = height - 100
    }

    private fun clampToBounds(handle: Handle) {
        if (handle.left + handle.width > width) {
            handle.left = width - handle.width - 1
        }
        if (handle.left < 0) {
            handle.left = 1
        }
    }

    /**
     * Because both handles are 100 wide, these rules let the handles touch, with startHandle.right
     * equal to endHandle.left, but never overlap. Start reports its left edge and end reports its
     * left minus 100. Any other handle returns false, which suppresses onBoundsChanged.
     */
    private fun constrainHandle(handle: Handle, boundsChangeListener: BoundView.OnBoundChangeListener?): Boolean {
        clampToBounds(handle)

        when (handle) {
            startHandle -> {
                if (startHandle.right > endHandle.left) {
                    startHandle.left = endHandle.left - 100
                }
                boundsChangeListener?.onStartChanged(startHandle.left)
                return true
            }
            endHandle -> {
                if (endHandle.left < startHandle.right) {
                    endHandle.left = startHandle.right
                }
                boundsChangeListener?.onEndChanged(endHandle.left - 100)
                return true
            }
            else -> return false
        }
    }

    private fun moveHandle(handle: Handle, boundsChangeListener: BoundView.OnBoundChangeListener?) {
        val boundsChanged = constrainHandle(handle, boundsChangeListener)
        layoutHandles()

        if (boundsChanged) {
            boundsChangeListener?.onBoundsChanged(
                startHandle.left,
                endHandle.left - 100
            )
        }
    }

    fun draw(canvas: Canvas) {
        rightRegion.draw(canvas)
        startHandle.draw(canvas)
        endHandle.draw(canvas)

        startMarker.setX(startHandle.right)
        startMarker.draw(canvas)

        endMarker.setX(endHandle.left)
        endMarker.draw(canvas)

        // Drawn last, so it covers the parts of the markers that fall within its area.
        leftRegion.draw(canvas)
    }

    fun onTouchMove(pointerId: Int, x: Int, y: Int, boundsChangeListener: BoundView.OnBoundChangeListener?): Boolean {
        // A pointer with no handle records its x as origin, so the first move that grabs a handle
        // applies a zero delta.
        if (activeHandles[pointerId] == null) {
            touchOrigins[pointerId] = x
        }

        if (startHandle.hitTest(x, y)) {
            activeHandles[pointerId] = startHandle
        }
        // Checked after startHandle, so where both are hit the end handle takes the pointer.
        if (endHandle.hitTest(x, y)) {
            activeHandles[pointerId] = endHandle
        }

        val activeHandle = activeHandles[pointerId]
        if (activeHandle != null) {
            activeHandle.left += (x - touchOrigins[pointerId])
            touchOrigins[pointerId] = x

            moveHandle(activeHandle, boundsChangeListener)
            return true
        }

        return false
    }

    fun releasePointer(pointerId: Int) {
        activeHandles[pointerId] = null
    }

    fun hitTest(x: Int, y: Int): Boolean {
        return startHandle.hitTest(x, y) || endHandle.hitTest(x, y)
    }
}
