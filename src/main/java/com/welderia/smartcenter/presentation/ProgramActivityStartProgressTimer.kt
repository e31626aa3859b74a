/*
 * Times a TV command. Its tick interval equals its length, so only onFinish does anything: it
 * closes ProgramActivity's progress dialog and timer through dismissProgress, then shows a
 * time-out toast on the UI thread.
 */
package com.welderia.smartcenter.presentation

import android.os.CountDownTimer
import android.widget.Toast
import com.welderia.smartcenter.R

class ProgramActivityStartProgressTimer : CountDownTimer {

    internal lateinit var activity: ProgramActivity


    protected constructor() : super(0, 0) {

    }

    /** Runs until the time-out, then closes the activity's progress dialog. */
    internal constructor(activity: ProgramActivity, millisInFuture: Long) : super(millisInFuture, millisInFuture) {
        this.activity = activity
    }

    override fun onTick(millisUntilFinished: Long) {

    }

    public override fun onFinish() {
        activity.dismissProgress()
        activity.runOnUiThread {
            Toast.makeText(activity, activity.resources.getString(R.string.text_time_out), Toast.LENGTH_LONG).show()
        }
    }

}
