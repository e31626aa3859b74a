/*
 * Click handler that dismisses the given popup window whenever its attached view is tapped.
 */
package com.welderia.smartcenter.presentation.widgets

import android.view.View
import android.widget.PopupWindow

internal class CrossClickListener(private val window: PopupWindow) :
    View.OnClickListener {

    override fun onClick(v: View) {
            window.dismiss()

    }
}
