/*
 * A Picasso load callback for a card's channel logo: when the load fails, it hides the logo view
 * and shows the programme's channel name in the card's name view instead.
 */
package com.welderia.smartcenter.presentation.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Callback
import com.welderia.smartcenter.R
import com.welderia.smartcenter.data.db_entities.DBProgram
import com.welderia.smartcenter.presentation.adapters.CardRecyclerAdapter.CardRecyclerHolder

/** When a card's channel logo cannot be loaded, the channel's name takes its place. */
internal class ChannelLogoCallback(
        private val program: DBProgram,
        private val itemView: View,
        private val holder: CardRecyclerHolder,
        private val function: (Int, DBProgram) -> Unit,
        program1: DBProgram
) : Callback {

    override fun onSuccess() {}

    override fun onError(e: Exception?) {
        // INVISIBLE rather than GONE keeps the logo's space reserved in the layout.
        itemView.findViewById<ImageView>(R.id.card_channel_logo).visibility = View.INVISIBLE
        itemView.findViewById<TextView>(R.id.card_channel_name).visibility = View.VISIBLE
        itemView.findViewById<TextView>(R.id.card_channel_name).text = program.channelName
    }
}
