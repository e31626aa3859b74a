// Stand-in for the FancyShowCaseView library (me.toptas.fancyshowcase, not served by the
// registry): its listener types. Only what the app calls.
package me.toptas.fancyshowcase.listener

import android.view.View

interface DismissListener {
    fun onDismiss(id: String?)
    fun onSkipped(id: String?)
}

interface OnViewInflateListener {
    fun onViewInflated(view: View)
}
