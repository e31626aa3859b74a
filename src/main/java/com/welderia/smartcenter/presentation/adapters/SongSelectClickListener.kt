/*
 * A tap fades the view to 0.5 alpha at 0.8 scale. The end action then restores it and passes
 * onSelect the element at position, which must be a valid index.
 */
package com.welderia.smartcenter.presentation.adapters

import android.content.Context
import android.view.View

internal class SongSelectClickListener(
    private val items: List<Any>,
    private val position: Int,
    context: Context,
    onStart :(Any)->Unit ,
    private val onSelect :(Any)->Unit
) :  View.OnClickListener {

    override fun onClick(view: View) {
        view.animate().alpha(.5f).scaleX(.8f).scaleY(.8f).withEndAction {
            view.animate().alpha(1f).scaleX(1f).scaleY(1f)
            onSelect(items[position])
        }
    }

}
