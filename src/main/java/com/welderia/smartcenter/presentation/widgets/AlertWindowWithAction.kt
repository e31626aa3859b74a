package com.welderia.smartcenter.presentation.widgets

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.fragment.app.FragmentActivity
import com.welderia.smartcenter.R

/**
 * A confirmation popup shown as soon as it is constructed: its confirm button reports "forgetTv"
 * to onAction, its cancel button reports the window type to onCancel; both close it. The message
 * names how many of the given items the action concerns.
 */
class AlertWindowWithAction(
    type: String,
    items: ArrayList<Int>,
    activity: FragmentActivity,
    @LayoutRes layout: Int,
    onAction: (String) -> Unit,
    onCancel: (String) -> Unit
) {
    init {
        val view = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(layout, null) as ViewGroup
        val window = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        view.findViewById<TextView>(R.id.is_deleted_tv_message)?.text =
            activity.resources.getQuantityString(R.plurals.forget_tv_message, items.size, items.size)
        view.findViewById<View>(R.id.is_deleted_tv_forget)?.setOnClickListener {
            window.dismiss()
            onAction("forgetTv")
        }
        view.findViewById<View>(R.id.is_deleted_tv_cancel)?.setOnClickListener {
            window.dismiss()
            onCancel(type)
        }
        if (!activity.isFinishing)
            window.showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
    }
}
