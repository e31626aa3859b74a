package com.welderia.smartcenter

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager

/**
 * Shows and hides the soft keyboard for a given view of an activity.
 */
object KeyboardUtils {

    fun showSoftInput(activity: Activity, view: View?) {
        val target = view ?: activity.currentFocus ?: activity.window.decorView
        target.requestFocus()
        activity.inputMethodManager().showSoftInput(target, 0)
    }

    fun hideSoftInput(activity: Activity, view: View?) {
        val target = view ?: activity.currentFocus ?: activity.window.decorView
        activity.inputMethodManager().hideSoftInputFromWindow(target.windowToken, 0)
    }

    /**
     * Removes the keyboard-change listener kept as a tag of the activity's content view, if any.
     */
    fun unregisterSoftInputChangedListener(activity: Activity) {
        val content = activity.findViewById<View>(android.R.id.content) ?: return
        val listener = content.getTag(R.id.keyboard_soft_input_listener) as? ViewTreeObserver.OnGlobalLayoutListener ?: return
        content.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        content.setTag(R.id.keyboard_soft_input_listener, null)
    }
}

/**
 * Shows the soft keyboard for the activity's focused view (or its window when nothing has focus).
 * flags are InputMethodManager's show flags.
 */
fun Activity.showSoftInput(flags: Int = 0) {
    inputMethodManager().showSoftInput(currentFocus ?: window.decorView, flags)
}

fun Activity.hideSoftInput() {
    inputMethodManager().hideSoftInputFromWindow((currentFocus ?: window.decorView).windowToken, 0)
}

private fun Activity.inputMethodManager() = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
