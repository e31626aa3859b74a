/*
 * Backs the forget-TV popup's list: each row shows a stored TV's name and a check box whose state
 * comes from selectedList. A tap on a row toggles that position in selectedList. After each toggle
 * the caller's callback learns whether any row is still checked, which MyTvFragment uses to show
 * or hide the popup's delete button.
 */
package com.welderia.smartcenter.presentation.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.TextView
import com.welderia.smartcenter.R
import com.welderia.smartcenter.domain.entities.UserTv

/**
 * The stored TVs with a check box each, for the "forget TV" popup. selectedList holds the checked
 * positions; onSelectionChanged is told whether any TV is checked.
 */
class DeleteTvAdapter(
    private val context: Context,
    private val tvs: List<UserTv>,
    private val onSelectionChanged: (Boolean) -> Unit
) : BaseAdapter() {

    val selectedList = ArrayList<Int>()

    override fun getCount() = tvs.size

    override fun getItem(position: Int): Any = tvs[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.delete_tv_item, parent, false)
        row.findViewById<TextView>(R.id.delete_tv_name).text = tvs[position].tvName
        val check = row.findViewById<CheckBox>(R.id.delete_tv_check)
        // Rows are recycled, so the check state is set from selectedList on every bind and is
        // never left over from an earlier position.
        check.isChecked = position in selectedList
        row.setOnClickListener {
            if (position in selectedList) selectedList.remove(position) else selectedList.add(position)
            check.isChecked = position in selectedList
            onSelectionChanged(selectedList.isNotEmpty())
        }
        return row
    }
}
