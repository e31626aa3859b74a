/*
 * Shows program cards in a RecyclerView. submitList swaps in a whole list and redraws every card.
 * bind fills the title, subtitle, start date and start time, and loads the thumbnail and channel
 * logo through the shared Picasso instance. Card clicks report the adapter position and the
 * program to the listener. Each card shows either its channel logo or its channel name in text,
 * never both.
 */
package com.welderia.smartcenter.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.welderia.smartcenter.R
import com.welderia.smartcenter.TheApp
import com.welderia.smartcenter.data.db_entities.DBProgram
import com.welderia.smartcenter.data.eyeq_api.EyeqTimeUtil
import me.grantland.widget.AutofitTextView

class CardRecyclerAdapter(val listener: (Int, DBProgram) -> Unit) : RecyclerView.Adapter<CardRecyclerAdapter.CardRecyclerHolder>() {
    /**
     * The list starts empty, so the item count is 0 until submitList is called.
     */
    private var items: List<DBProgram> = emptyList()

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The given list is kept by reference, so later changes to it show only after another notify
     * call.
     */
    fun submitList(_list: List<DBProgram>) {
        items = _list
        // No diff is computed, so every visible card is rebound.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: CardRecyclerHolder, position: Int) {
        holder.bind(items[position], listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardRecyclerHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.card_view_item, parent, false)
        return CardRecyclerHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        // All cards share a single layout, so there is one view type.
        return 0
    }

    class CardRecyclerHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(program: DBProgram, listener: (Int, DBProgram) -> Unit) {
            // The position is read at click time, not at bind time, so moved items still report
            // their current index.
            this.itemView.setOnClickListener {
                listener.invoke(adapterPosition, program)
            }


            val layout: ConstraintLayout = this.itemView.findViewById(R.id.card_layout)
            // Clicks landing on card_layout go to the animator instead, which calls the same
            // listener after its shrink animation.
            layout.setOnClickListener(CardClickAnimator(program, this.itemView, this, listener, program))

            // These lookups throw if card_view_item lacks the view ids.
            this.itemView.findViewById<AutofitTextView>(R.id.card_title)!!.text = program.TITLE
            this.itemView.findViewById<TextView>(R.id.card_description)!!.text = program.TITLE_SUB
            // The start date and start time strings are both derived from the program.
            val eyeqTimeUtil = EyeqTimeUtil(program)

            this.itemView.findViewById<TextView>(R.id.card_date)!!.text = eyeqTimeUtil.startDate
            this.itemView.findViewById<TextView>(R.id.card_time)!!.text = eyeqTimeUtil.startTime
            // A null or blank image URL skips the thumbnail load and puts back the placeholder, so
            // a recycled card shows neither the last program's image nor its pending load.
            if (program.URL_IMAGE != null && program.URL_IMAGE!!.isNotBlank()) {
                TheApp.picasso
                        .load(program.URL_IMAGE)
                        .placeholder(R.drawable.loading)
                        .into(this.itemView.findViewById<ImageView>(R.id.card_thumbnail))
            } else {
                TheApp.picasso.cancelRequest(this.itemView.findViewById<ImageView>(R.id.card_thumbnail))
                this.itemView.findViewById<ImageView>(R.id.card_thumbnail).setImageResource(R.drawable.loading)
            }
            // Like the thumbnail rule, a null or blank icon shows the channel name in place of the
            // logo.
            if (program.ch_icon == null || program.ch_icon!!.isBlank()) {
                this.itemView.findViewById<ImageView>(R.id.card_channel_logo)!!.visibility = View.INVISIBLE
                this.itemView.findViewById<TextView>(R.id.card_channel_name)!!.visibility = View.VISIBLE
                this.itemView.findViewById<TextView>(R.id.card_channel_name)!!.text = program.channelName
            } else {
                this.itemView.findViewById<ImageView>(R.id.card_channel_logo)!!.visibility = View.VISIBLE
                // The name is hidden with GONE and its text cleared, so a recycled card does not
                // keep the previous channel's name.
                this.itemView.findViewById<TextView>(R.id.card_channel_name)!!.visibility = View.GONE
                this.itemView.findViewById<TextView>(R.id.card_channel_name)!!.text = ""
                // The load callback receives the same program, view, holder and listener that bind
                // uses.
                TheApp.picasso
                        .load(program.ch_icon)
                        .placeholder(R.drawable.loading_copy)
                        .into(this.itemView.findViewById<ImageView>(R.id.card_channel_logo), ChannelLogoCallback(program, itemView, this, listener, program))
            }
        }


    }


}
