package com.welderia.smartcenter.presentation.widgets

/**
 * What a list adapter does for [SimpleItemTouchHelperCallback]: move a row while it is dragged,
 * drop a swiped row, and take the finished drag (the row that started at currentPosition now
 * rests at toPosition; fromPosition is the last step's start).
 */
interface ItemTouchHelperAdapter {
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean

    fun onItemDismiss(position: Int)

    fun onDragIsOccured(fromPosition: Int, toPosition: Int, currentPosition: Int)
}
