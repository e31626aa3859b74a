package com.welderia.smartcenter.presentation.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView

/**
 * A list of names with at most one checked (index; -1 for none). A tap checks its row and calls
 * onTVSelectListener with the row's position.
 */
class SingleSelectionAdapter(
    private val context: Context,
    private val tvNames: ArrayList<String>,
    private var index: Int,
    private val onTVSelectListener: (Int) -> Unit
) : BaseAdapter() {

    override fun getCount(): Int = tvNames.size

    override fun getItem(position: Int): Any = tvNames[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = (convertView ?: LayoutInflater.from(context)
            .inflate(android.R.layout.simple_list_item_single_choice, parent, false)) as CheckedTextView
        row.text = tvNames[position]
        row.isChecked = position == index
        row.setOnClickListener {
            index = position
            notifyDataSetChanged()
            onTVSelectListener(position)
        }
        return row
    }
}
