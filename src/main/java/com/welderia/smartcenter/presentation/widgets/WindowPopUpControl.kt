/*
 * Builds a full-screen popup from a layout resource as soon as the object is constructed,
 * inflating and showing it at the bottom on the activity's UI thread. When the adapter is a
 * DeleteTvAdapter, its list is bound, and its delete button opens a confirmation window. A
 * "forgetTv" result from that window reports 1 to onClick and closes the popup.
 * setButtonVisibility later toggles that button through the stored customView.
 */
package com.welderia.smartcenter.presentation.widgets

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.welderia.smartcenter.R
import com.welderia.smartcenter.presentation.adapters.DeleteTvAdapter

class WindowPopUpControl(
    var adapter: Any,
    activity: FragmentActivity?,
    fragment: Fragment?,
    @LayoutRes layout: Int,
    onClick: ((Int) -> Unit)?
) {
    /**
     * Assigned inside the UI-thread block of createWindow and stays null when activity is null, so
     * lookups through it then do nothing.
     */
    var customView: ViewGroup? = null

    companion object {
        var count = 0
    }

    init {
        // Runs during construction, so the popup is requested before the constructor returns; a
        // null activity means nothing is built or shown.
        createWindow(activity, fragment, layout, onClick)
    }

    fun createWindow(
        activity: FragmentActivity?,
        fragment: Fragment?,
        @LayoutRes layout: Int,
        onClick: ((Int) -> Unit)?
    ) {
       activity?.run {

            // Inflation and display are posted to the UI thread so the object can be constructed
            // from another thread and still touch views.
            runOnUiThread {
                val inflater =
                    activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                customView =
                    inflater.inflate(layout, null) as ViewGroup

                // Focusable and matching the parent in both dimensions, so the popup covers the
                // screen and takes input focus.
                val window = PopupWindow(
                    customView,
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    true
                )

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.elevation = 5.0f
                }
                // The delete-TV wiring applies only when adapter is a DeleteTvAdapter. Any other
                // object gets a popup with no listeners.
                if (adapter is DeleteTvAdapter) {

                    customView?.findViewById<ListView>(R.id.channel_id)?.adapter = adapter as DeleteTvAdapter
                    // Starts disabled until setButtonVisibility enables it for a selection.
                    customView?.findViewById<ConstraintLayout>(R.id.delete_btn)?.isEnabled = false
                    customView?.findViewById<ConstraintLayout>(R.id.delete_btn)?.setOnClickListener {

                        AlertWindowWithAction(
                            "deleteInformtionWindow",
                            (adapter as DeleteTvAdapter).selectedList,
                            activity,
                            R.layout.is_deleted_tv,
                            { item ->
                                if (item == "forgetTv") {
                                    // Only the "forgetTv" result reports 1 and closes this popup;
                                    // any other result leaves it open.
                                    onClick?.invoke(1)
                                    window.dismiss()
                                }

                            },
                            { _ -> }
                        )
                    }
                    customView?.findViewById<LinearLayout>(R.id.cross_layout_delete)
                        ?.setOnClickListener(CrossClickListener(window))

                    customView?.findViewById<LinearLayout>(R.id.channel_list)
                        ?.setOnClickListener(ChannelListClickListener(window))

                }
                // Skipped while the activity is finishing, in which case the popup is built but
                // never shown.
                if (!activity.isFinishing)
                    window.showAtLocation(
                        ConstraintLayout(activity),
                        Gravity.BOTTOM,
                        0,
                        0
                    )
            }
        }
    }



     fun setButtonVisibility(text: String, selected: Boolean) {
        // Only the "deleteProcess" text has an effect: selected true enables the delete button and
        // false disables it, while any other text leaves it unchanged.
        if (text == "deleteProcess" && !selected) {
            this.customView?.findViewById<ConstraintLayout>(R.id.delete_btn)?.isEnabled = false
        } else if (text == "deleteProcess" && selected) {
            this.customView?.findViewById<ConstraintLayout>(R.id.delete_btn)?.isEnabled = true
        }
    }
}
