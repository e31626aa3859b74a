/*
 * Shows each SettingsListItem as one settings_list_item row titled by its header, and passes a tap
 * on a row to onClick with that row's item.
 */
package com.welderia.smartcenter.presentation.fragments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welderia.smartcenter.R

/**
 * The Profile settings rows; a tap hands the row's item to onClick.
 */
class SettingsListAdapter(
    private val context: Context,
    private val items: List<SettingsListItem>,
    private val onClick: (SettingsListItem) -> Unit
) : RecyclerView.Adapter<SettingsListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.settings_item_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.settings_list_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // header is a string resource id, so setText looks up its text.
        holder.title.setText(item.header)
        // Set on every bind so a recycled row reports the item now bound to it.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = items.size
}
