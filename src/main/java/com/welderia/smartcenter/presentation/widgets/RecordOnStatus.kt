package com.welderia.smartcenter.presentation.widgets

import androidx.annotation.StringRes
import com.welderia.smartcenter.R

/**
 * The TV's answer to a record request: "SUCCESS" or the failure's name (INVALID_DATE_TIME,
 * DVR_MODULE_NO_SPACE, DVR_MODULE_NEEDS_FORMAT, DVR_MAX_TIME_IS_EXCEEDED), turned into its message.
 */
class RecordOnStatus {
    @StringRes
    var statusMessage: Int = R.string.recording_request_failed

    fun setStatus(status: String) {
        statusMessage = when (status.trim().lowercase()) {
            "success" -> R.string.vrh_record_success
            "invalid_date_time" -> R.string.vrh_record_invalid_date_time
            "dvr_module_no_space" -> R.string.vrh_record_dvr_module_no_space
            "dvr_module_needs_format" -> R.string.vrh_record_dvr_module_needs_format
            "dvr_max_time_is_exceeded" -> R.string.vrh_record_dvr_max_time_is_exceeded
            else -> R.string.recording_request_failed
        }
    }
}
