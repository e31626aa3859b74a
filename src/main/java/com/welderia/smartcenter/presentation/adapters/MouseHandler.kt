package com.welderia.smartcenter.presentation.adapters

import android.os.Handler
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import com.welderia.supertvcommunicator.BaseCommand
import com.welderia.supertvcommunicator.MB90TV
import com.welderia.supertvcommunicator.MovementDistanceCommand
import com.welderia.supertvcommunicator.VSSuperTVCommunicator
import kotlin.math.abs

/**
 *    Handles touch events to be converted to commands and sent.
 */
class MouseHandler : View.OnTouchListener {

    // constants
    companion object {
        /**
         * TOUCH_MODE is also the state value sent to start or end a drag.
         */
        const val TOUCH_MODE = 1
        const val DRAG_MODE = 0
        const val IGNORE_TOUCHES_BETWEEN_NUM = 4
        const val TOUCH_DELAY_THRESHOLD = 100
    }

    /**
     * A Surface rotation constant set through onConfigurationChanged and used to turn finger
     * movement into TV axes.
     */
    private var rotation: Int = 0

    private var moveCounter: Int = 0 // sends mouse movement on every 4th move event
    private var mode: Int = TOUCH_MODE
    private var lastTouchTime: Long = 0
    private var lastTouchX: Float = 0f
    private var lastTouchY: Float = 0f
    private var deltaX = 0f
    private var deltaY = 0f
    private var accumulatedDistance = 0f
    private val handler = Handler()
    private val threshold: Float = 1.0f


    /**
     * Restores TOUCH_MODE and sends state TOUCH_MODE with no movement, which ends the drag.
     */
    private val dragEndRunnable = Runnable {
        mode = TOUCH_MODE
        sendMovementDistanceToTV(TOUCH_MODE, 0, 0)
    }

    /**
     * Restores TOUCH_MODE and sends state 0 with no movement.
     */
    private val touchEndRunnable = Runnable {
        mode = TOUCH_MODE
        sendMovementDistanceToTV(0, 0, 0)
    }

    /**
     * When there is no TV or the TV is an MB90TV, the drag-end runnable is used; other TVs use the
     * touch-end one.
     */
    private fun chooseTapRunnable(): Runnable {
        val communicator = VSSuperTVCommunicator.getInstance()
        val tv = communicator.tv
        return if (tv == null || tv is MB90TV) {
            dragEndRunnable
        } else {
            touchEndRunnable
        }
    }

    private fun sendMovementDistanceToTV(state: Int, x: Int, y: Int) {
        var menuX = 0
        var menuY = 0
        // Example: at ROTATION_90 a move of (10, 3) is sent as (-3, 10). Any other rotation value
        // sends (0, 0).
        when (rotation) {
            Surface.ROTATION_0 -> {
                // portrait mode
                menuX = x
                menuY = y
            }
            Surface.ROTATION_90 -> {
                // on its right side, to right
                // Reverse dragging to cursor on menu
                menuX = -y
                menuY = x
            }
            Surface.ROTATION_180 -> {
                // upside-down
                // Reverse dragging to cursor on menu
                menuX = -x
                menuY = -y
            }
            Surface.ROTATION_270 -> {
                // on its left side, to right
                // Reverse dragging to cursor on menu
                menuX = y
                menuY = -x
            }
        }
        val command: BaseCommand = MovementDistanceCommand(
                menuX, menuY,
                state,
                menuX, menuY,
                state
        )
        command.sendToTV(command)
    }

    fun onConfigurationChanged(rotation: Int) {
        this.rotation = rotation
    }

    override fun onTouch(v: View?, motionEvent: MotionEvent?): Boolean {
        // on receiving touch event, stop the parent view from intercepting touches
        v?.parent?.requestDisallowInterceptTouchEvent(true)

        when (motionEvent?.action) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchX = motionEvent.x
                lastTouchY = motionEvent.y
                accumulatedDistance = 0f

                val currentTime = System.currentTimeMillis()
                // if within the tap timer, delay until next tap is over to "correct" drag action
                if (currentTime - lastTouchTime < TOUCH_DELAY_THRESHOLD) {
                    // Cancelling the pending end leaves mode as DRAG_MODE, so the next lift ends
                    // the drag instead of starting another.
                    handler.removeCallbacks(dragEndRunnable)
                }
            }

            MotionEvent.ACTION_MOVE -> {
                val x = motionEvent.x
                val y = motionEvent.y
                // These absolute deltas only decide whether to send. The signed movement is worked
                // out again below.
                deltaX = abs(lastTouchX - x)
                deltaY = abs(lastTouchY - y)
                accumulatedDistance += deltaX + deltaY

                // Movement of 1 pixel or less is ignored and does not advance moveCounter.
                if (deltaX + deltaY > threshold) {
                    // lastTouchX/Y change only when a move is sent, so movement from skipped
                    // events is added into the next send.
                    if (moveCounter++ % IGNORE_TOUCHES_BETWEEN_NUM == 0) {
                        sendMovementDistanceToTV(0,
                                (x - lastTouchX).toInt(), (y - lastTouchY).toInt())
                        lastTouchX = x
                        lastTouchY = y
                    }
                }
            }

            MotionEvent.ACTION_UP -> {

                // Sends the movement left over since the last send so it is not lost on lift.
                sendMovementDistanceToTV(0,
                        (motionEvent.x - lastTouchX).toInt(),
                        (motionEvent.y - lastTouchY).toInt())

                // A total path under 8 pixels counts as a tap.
                val isTap = accumulatedDistance < 8
                // A lift in DRAG_MODE, meaning a second touch within the delay, ends the drag.
                if (mode == DRAG_MODE) {
                    // tell TV to end drag state
                    mode = TOUCH_MODE
                    sendMovementDistanceToTV(TOUCH_MODE, 0, 0)

                } else if (isTap) {
                    // delays drag release to see if user wants to perform a "drag" or "tap"
                    mode = DRAG_MODE
                    // tell TV to start drag state
                    sendMovementDistanceToTV(TOUCH_MODE, 0, 0)
                    // If no touch comes within 100 ms, the runnable restores TOUCH_MODE.
                    // lastTouchTime marks this tap for the next ACTION_DOWN.
                    handler.postDelayed(chooseTapRunnable(), TOUCH_DELAY_THRESHOLD.toLong())
                    lastTouchTime = System.currentTimeMillis()
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                // Only resets mode; it sends nothing and leaves any posted runnable pending.
                mode = TOUCH_MODE
            }
        }

        // Consumes every event so this view keeps getting the rest of the gesture.
        return true
    }
}
