/*
 * Shows a portrait-only notification settings screen with one on/off toggle, and hides the host's
 * bottom navigation while the view is built. It should be opened through newInstance, which stores
 * the caller in a static field that BackButtonListener later reads to go back. That field is
 * shared by every instance and outlives this fragment. The toggle value lives only in this
 * fragment's field and the widget, so nothing here saves it when the fragment is recreated.
 */
package com.welderia.smartcenter.presentation.fragments

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ToggleButton

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.welderia.smartcenter.R
import com.welderia.smartcenter.presentation.MainActivity
import com.welderia.smartcenter.presentation.widgets.IOnBackPressed

class NotificationSettingsFragment : Fragment(), IOnBackPressed {

    companion object {
        // Keep track of the screen that opened Notification Settings for back navigation
        @JvmStatic
        internal var sourceFragment: Fragment ? = null
        /**
         * Each call overwrites the shared reference, so the most recent caller is where back
         * leads; passing null leaves the back button with nothing to act on.
         */
        fun newInstance(fragment: Fragment?) : NotificationSettingsFragment {
            sourceFragment = fragment
            return NotificationSettingsFragment()
        }
    }

    private var toggleState = 0 // 0 = off (default) and 1  = on

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set vertical orientation for this screen
        lifecycleActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View ? {
        // Hide the bottom navigation view
        val activity = lifecycleActivity as MainActivity
        activity.setBottomNavVisibility(View.GONE)

        val rootView = inflater.inflate(
            R.layout.profile_notification,
            container,
            false
        ) as ViewGroup

        // Configure toggle state click listener
        rootView.findViewById<ConstraintLayout>(R.id.layout_toggle).setOnClickListener {
            // A tap anywhere in the row flips the field and mirrors it onto the widget; e.g. 0
            // becomes 1 and the toggle is checked, and a second tap sets it back to 0 and
            // unchecked.
            if (toggleState == 0) {
                toggleState = 1
                rootView.findViewById<ToggleButton>(R.id.real_toggle).isChecked = true
            }
            else {
                toggleState = 0
                rootView.findViewById<ToggleButton>(R.id.real_toggle).isChecked = false
            }
        }

        // Configure back button click listener
        rootView.findViewById<ImageButton>(R.id.notification_back).setOnClickListener (BackButtonListener)

        return rootView
    }

    /**
     * Does nothing when invoked through IOnBackPressed; leaving this screen goes through the
     * on-screen back arrow and BackButtonListener.
     */
    override fun onBackPressed() {
        // No implementation
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
