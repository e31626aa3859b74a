/*
 * Lists DBProgram entries in a RecyclerView whose rows alternate between a dark and a light
 * layout, and hands a tapped program to the caller's listener. getItemViewType picks the type from
 * the position, and onCreateViewHolder inflates the matching layout into a DarkVH or LightVH.
 * onBindViewHolder then calls that holder's bind. Both holders fill the same fields from their own
 * view ids, so a change to one layout needs the matching change in the other holder.
 */
package com.welderia.smartcenter.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welderia.smartcenter.R
import com.welderia.smartcenter.TheApp
import com.welderia.smartcenter.data.db_entities.DBProgram
import com.welderia.smartcenter.data.eyeq_api.EyeqTimeUtil
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation

class MostPopularAdapter(list: List<DBProgram>, val listener: (DBProgram) -> Unit) :
    RecyclerView.Adapter<MostPopularAdapter.CSViewHolder>() {

    /**
     * onCreateViewHolder treats any view type other than DARK as LIGHT.
     */
    companion object {
        private val LIGHT_VIEW_TYPE = 0
        private val DARK_VIEW_TYPE = 1

        val DARK = DARK_VIEW_TYPE
        val LIGHT = LIGHT_VIEW_TYPE
    }

    /**
     * Kept by reference, not copied.
     */
    private val items = list

    /**
     * Position 0 gives 0 % 2 == 0, so DARK (1), and position 3 gives 1, so LIGHT (0).
     */
    override fun getItemViewType(position: Int): Int {
        return if (position % 2 == 0) DARK else LIGHT
    }

    /**
     * The base bind does nothing, so a row is filled only by a subclass override.
     */
    open class CSViewHolder : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView)
        open fun bind(item: DBProgram, listener: (DBProgram) -> Unit) {

        }
    }

    /**
     * Fills a row inflated from channel_popular_dark.
     */
    class DarkVH(itemView: View) : CSViewHolder(itemView) {
        override fun bind(item: DBProgram, listener: (DBProgram) -> Unit) {
            // A URL of "-1" counts as no image, like null or empty. Visibility and thumbnail are set
            // in both branches because a recycled holder keeps its last state.
            if (!item.URL_IMAGE.isNullOrEmpty() && item.URL_IMAGE != "-1") {
                itemView.findViewById<TextView>(R.id.popular_event_dark_newepisode_mark).visibility =
                    View.VISIBLE
                // Picasso shows loadingbkg while the image loads and rounds the corners of the
                // result.
                TheApp.picasso.load(item.URL_IMAGE).placeholder(R.drawable.loadingbkg)
                    .transform(RoundedCornersTransformation(5, 5))
                    .into(itemView.findViewById<ImageView>(R.id.popular_event_dark_thumbnail))
            } else {
                itemView.findViewById<TextView>(R.id.popular_event_dark_newepisode_mark).visibility =
                    View.GONE
                // Cancelling first stops an earlier load for this recycled holder from replacing
                // the placeholder that is set next.
                TheApp.picasso.cancelRequest(itemView.findViewById<ImageView>(R.id.popular_event_dark_thumbnail))
                itemView.findViewById<ImageView>(R.id.popular_event_dark_thumbnail).setImageResource(R.drawable.loadingbkg)
            }
            itemView.findViewById<TextView>(R.id.popular_event_dark_name).text = item.TITLE

            // Joins the start date and the start time with a hyphen, each as EyeqTimeUtil formats
            // it.
            val eyeqTimeUtil = EyeqTimeUtil(item)
            itemView.findViewById<TextView>(R.id.popular_event_dark_datetime).text =
                "${eyeqTimeUtil.getStartDate()}-${eyeqTimeUtil.getStartTime()}"
            itemView.findViewById<TextView>(R.id.popular_event_dark_desc).text = item.TITLE_SUB
            val containerLayout =
                itemView.findViewById<LinearLayout>(R.id.popular_event_dark_container)
            // A new listener is set on each bind, so a click carries the program from the latest
            // binding.
            containerLayout.setOnClickListener(DarkItemClickListener(item, listener))
        }
    }

    /**
     * Same steps as DarkVH, using the popular_event_light views of channel_popular_light.
     */
    class LightVH(itemView: View) : CSViewHolder(itemView) {
        override fun bind(item: DBProgram, listener: (DBProgram) -> Unit) {
            if (!item.URL_IMAGE.isNullOrEmpty() && item.URL_IMAGE != "-1") {
                itemView.findViewById<TextView>(R.id.popular_event_light_newepisode_mark).visibility =
                    View.VISIBLE
                TheApp.picasso.load(item.URL_IMAGE).placeholder(R.drawable.loadingbkg)
                    .transform(RoundedCornersTransformation(5, 5))
                    .into(itemView.findViewById<ImageView>(R.id.popular_event_light_thumbnail))
            } else {
                itemView.findViewById<TextView>(R.id.popular_event_light_newepisode_mark).visibility =
                    View.GONE
                TheApp.picasso.cancelRequest(itemView.findViewById<ImageView>(R.id.popular_event_light_thumbnail))
                itemView.findViewById<ImageView>(R.id.popular_event_light_thumbnail).setImageResource(R.drawable.loadingbkg)
            }
            itemView.findViewById<TextView>(R.id.popular_event_light_name).text = item.TITLE

            val eyeqTimeUtil = EyeqTimeUtil(item)

            itemView.findViewById<TextView>(R.id.popular_event_light_datetime).text =
                "${eyeqTimeUtil.getStartDate()}-${eyeqTimeUtil.getStartTime()}"


            itemView.findViewById<TextView>(R.id.popular_event_light_desc).text = item.TITLE_SUB


            val containerLayout =
                itemView.findViewById<LinearLayout>(R.id.popular_event_light_container)
            containerLayout.setOnClickListener(LightItemClickListener(item, listener))
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The holder's runtime class, fixed by onCreateViewHolder, decides which bind runs.
     */
    override fun onBindViewHolder(holder: CSViewHolder, position: Int) {
        holder.bind(items[position], listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CSViewHolder {
        val holder: CSViewHolder
        if (viewType == DARK) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.channel_popular_dark, parent, false)
            holder = DarkVH(v)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.channel_popular_light, parent, false)
            holder = LightVH(v)
        }
        return holder
    }
}
