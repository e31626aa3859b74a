package com.welderia.smartcenter.presentation.widgets

import androidx.annotation.StringRes
import com.welderia.smartcenter.R

/** The TV's answer to a reminder request: "SUCCESS", "MAX_NUMBER_OF_TIMERS_REACHED" or another failure. */
class RemindMeStatus {
    @StringRes
    var statusMessage: Int = R.string.vrh_timer_failure

    fun setStatus(status: String) {
        statusMessage = when (status.trim().lowercase()) {
            "success" -> R.string.vrh_timer_success
            "max_number_of_timers_reached" -> R.string.vrh_timer_max_number_of_timers_reached
            else -> R.string.vrh_timer_failure
        }
    }
}
