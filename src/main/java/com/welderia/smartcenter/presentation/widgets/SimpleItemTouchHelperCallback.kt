package com.welderia.smartcenter.presentation.widgets

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Long-press drag up and down for an [ItemTouchHelperAdapter]: each step goes to onItemMove, and
 * when the row is dropped somewhere else the whole drag goes to onDragIsOccured.
 */
class SimpleItemTouchHelperCallback(private val adapter: ItemTouchHelperAdapter) : ItemTouchHelper.Callback() {
    private var startPosition = RecyclerView.NO_POSITION
    private var fromPosition = RecyclerView.NO_POSITION
    private var toPosition = RecyclerView.NO_POSITION

    override fun isLongPressDragEnabled() = true

    override fun isItemViewSwipeEnabled() = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        if (startPosition == RecyclerView.NO_POSITION) startPosition = source.adapterPosition
        fromPosition = source.adapterPosition
        toPosition = target.adapterPosition
        return adapter.onItemMove(fromPosition, toPosition)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        adapter.onItemDismiss(viewHolder.adapterPosition)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        val from = fromPosition
        val to = toPosition
        val start = startPosition
        startPosition = RecyclerView.NO_POSITION
        // posted: the adapter redraws the whole list, which may not happen inside this callback
        if (start != RecyclerView.NO_POSITION && to != start)
            recyclerView.post { adapter.onDragIsOccured(from, to, start) }
    }
}
