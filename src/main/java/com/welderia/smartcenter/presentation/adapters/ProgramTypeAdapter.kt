/*
 * Shows programme categories in a RecyclerView, one item_program_type view per ProgramType with
 * its name; setTypes swaps in the caller's list and redraws every item.
 */
package com.welderia.smartcenter.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welderia.smartcenter.R
import com.welderia.smartcenter.utilities.ProgramType

/** The category chips of a programme page. */
class ProgramTypeAdapter : RecyclerView.Adapter<ProgramTypeAdapter.ViewHolder>() {
    private var types: List<ProgramType> = emptyList()

    fun setTypes(types: ArrayList<ProgramType>) {
        // Only the reference is kept, so later changes to the caller's list appear only after the
        // next notify.
        this.types = types
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = types.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_program_type, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.name.text = types[position].name
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.program_type_name)
    }
}
