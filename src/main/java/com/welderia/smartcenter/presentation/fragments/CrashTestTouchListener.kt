/*
 * One shared listener, obtained through getInstance, consumes ACTION_DOWN, times the press on
 * ACTION_UP, and passes every other event to the view's own onTouchEvent.
 */
package com.welderia.smartcenter.presentation.fragments

import android.view.MotionEvent
import android.view.View

// Holding the touch for more than 10 seconds deliberately crashes the app.
internal class CrashTestTouchListener : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_UP -> {
                // Both times are in milliseconds: a 10001 ms press throws, a 3000 ms press becomes
                // a click.
                val duration = event.eventTime - event.downTime
                if (duration > 10000) {
                    throw RuntimeException("crash testing")
                }
                // A normal release fires performClick, so click handling still runs.
                view?.performClick()
                // With no view, the event counts as handled.
                return view?.onTouchEvent(event) ?: true
            }
        }
        return view?.onTouchEvent(event) ?: true
    }

    companion object {
        /**
         * The listener keeps no state, so one eager instance serves every view.
         */
        private val instance = CrashTestTouchListener()

        fun getInstance(): CrashTestTouchListener {
            return instance
        }
    }
}
