/*
 * Declares a callback for a clicked command item, given its view and list position.
 */
package com.welderia.smartcenter.presentation.adapters

import android.view.View

interface OnCommandListener {
    fun onCommandItemClicked(v: View, position: Int)
}
