/*
 * Lets notification rows be swiped away while drawing only the row's foreground view, then passes
 * the finished swipe and the row's adapter position to a listener. Rows that aren't
 * NotificationListAdapter.MyViewHolder get ItemTouchHelper's default whole-row drawing and
 * clearing.
 */
package com.welderia.smartcenter.presentation

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.welderia.smartcenter.presentation.adapters.NotificationListAdapter

/**
 * Swipe handling for the notification list: only a row's foreground moves with the finger, so the
 * delete background beneath it shows; a finished swipe is reported to the listener.
 */
class RecyclerItemTouchHelper(dragDirs: Int, swipeDirs: Int, private val listener: RecyclerItemTouchHelperListener) :
    ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    interface RecyclerItemTouchHelperListener {
        fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int)
    }

    /**
     * Returns true without changing the adapter, so a drag moves no data.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = true

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // adapterPosition is read at swipe time. It is RecyclerView.NO_POSITION (-1) if the row
        // has left the adapter.
        listener.onSwiped(viewHolder, direction, viewHolder.adapterPosition)
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val foreground = (viewHolder as? NotificationListAdapter.MyViewHolder)?.viewForeground
            ?: return super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        getDefaultUIUtil().onDraw(c, recyclerView, foreground, dX, dY, actionState, isCurrentlyActive)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        val foreground = (viewHolder as? NotificationListAdapter.MyViewHolder)?.viewForeground
            ?: return super.clearView(recyclerView, viewHolder)
        // Resets the foreground's translation when the swipe ends or is cancelled, so a reused row
        // isn't drawn offset.
        getDefaultUIUtil().clearView(foreground)
    }
}
