/*
 * Forwards a click to the back press of the activity hosting the fragment that opened Notification
 * Settings, doing nothing when none was recorded.
 */
package com.welderia.smartcenter.presentation.fragments

import android.view.View

object BackButtonListener : View.OnClickListener {
    override fun onClick(v: View) {
        val sourceFragment = NotificationSettingsFragment.sourceFragment
        sourceFragment?.lifecycleActivity?.onBackPressed()
    }
}
