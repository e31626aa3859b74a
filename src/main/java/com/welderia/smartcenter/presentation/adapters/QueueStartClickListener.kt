/*
 * On click, dims the view to half opacity and shrinks it to 80%. When that ends, it starts
 * restoring the view and passes onStart an AudioPlaybackCommand.Start built from the whole list
 * and this position.
 */
package com.welderia.smartcenter.presentation.adapters

import android.content.Context
import android.view.View
import com.welderia.smartcenter.domain.entities.AudioPlaybackCommand

internal class QueueStartClickListener(
    private val items: List<Any>,
    private val position: Int,
    context: Context,
    private val onStart :(Any)->Unit ,
    onSelect :(Any)->Unit
) :  View.OnClickListener {

    override fun onClick(view: View) {
        view.animate().alpha(.5f).scaleX(.8f).scaleY(.8f).withEndAction {
            view.animate().alpha(1f).scaleX(1f).scaleY(1f)
            onStart(AudioPlaybackCommand.Start(items, position))
        }
    }

}
