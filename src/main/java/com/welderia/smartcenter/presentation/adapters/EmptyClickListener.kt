package com.welderia.smartcenter.presentation.adapters

import android.view.View

/** Takes a tap and does nothing with it. */
object EmptyClickListener : View.OnClickListener {
    override fun onClick(v: View?) {}
}
