/*
 * Lays out mixed search results in a RecyclerView by checking each item's runtime type and binding
 * it into one shared row layout. Apps show no subtitle, programmes show their channel name, and
 * channels show a fixed label. Titles are marked by marked(), so setSearchString must hold the
 * current query before rows bind. Each row's tap runs a closure chosen at bind time, which sends
 * it to the right callback for its item.
 */
package com.welderia.smartcenter.presentation.adapters

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.welderia.smartcenter.R
import com.welderia.smartcenter.TheApp
import com.welderia.smartcenter.data.db_entities.DBCH
import com.welderia.smartcenter.data.db_entities.DBProgram
import com.welderia.smartcenter.domain.entities.Application

/**
 * Search results: apps, programmes and channels, one row each, with the searched text marked in
 * the title. A tapped app gives its url to onAppSelected; a tapped programme or channel is given
 * to selectorFunction. The caller owns items and refills it on each search.
 */
class SearchResultAdapter(
    private val context: Context,
    private val items: List<Any>,
    private val onAppSelected: (String) -> Unit,
    private val selectorFunction: (Any) -> Unit
) : RecyclerView.Adapter<SearchResultAdapter.ResultHolder>() {

    /**
     * Starts empty, so no title is marked until a query is set.
     */
    private var searchString = ""

    fun setSearchString(s: String) {
        searchString = s
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultHolder =
        ResultHolder(LayoutInflater.from(context).inflate(R.layout.search_result_item, parent, false))

    override fun onBindViewHolder(holder: ResultHolder, position: Int) {
        val item = items[position]
        when (item) {
            is Application -> holder.bind(item.name, "", item.logo) { onAppSelected(item.url) }
            is DBProgram -> holder.bind(item.TITLE, item.channelName, item.URL_IMAGE) { selectorFunction(item) }
            is DBCH -> holder.bind(item.name, context.getString(R.string.dash_channel), item.logo) { selectorFunction(item) }
        }
    }

    inner class ResultHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(title: String?, subtitle: String?, imageUrl: String?, onClick: () -> Unit) {
            itemView.findViewById<TextView>(R.id.search_result_title).text = marked(title.orEmpty())
            itemView.findViewById<TextView>(R.id.search_result_subtitle).apply {
                text = subtitle
                // GONE lets the title take the subtitle's place; apps pass an empty subtitle, so
                // their rows always hit this case.
                visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            val image = itemView.findViewById<ImageView>(R.id.search_result_image)
            if (imageUrl.isNullOrBlank()) {
                image.setImageResource(R.drawable.dash_app)
            } else {
                TheApp.picasso.load(imageUrl).placeholder(R.drawable.dash_app).into(image)
            }
            itemView.setOnClickListener { onClick() }
        }
    }

    /**
     * The title with the first case-insensitive match of the search string in the accent colour.
     */
    private fun marked(title: String): CharSequence {
        // Example: title "The News" with search "news" gives start 4, so characters 4 to 8 get the
        // colour. An empty search skips indexOf, which would otherwise match at 0.
        val start = if (searchString.isEmpty()) -1 else title.indexOf(searchString, ignoreCase = true)
        if (start < 0) return title
        return SpannableString(title).apply {
            setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)),
                start, start + searchString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }
}
