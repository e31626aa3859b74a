/*
 * A click listener that dismisses the popup window it was given, whichever view is clicked.
 */
package com.welderia.smartcenter.presentation.fragments

import android.view.View
import android.widget.PopupWindow

internal class DismissPopupClickListener(private val popupWindow: PopupWindow) :
    View.OnClickListener {
    override fun onClick(v: View) = popupWindow.dismiss()
}
