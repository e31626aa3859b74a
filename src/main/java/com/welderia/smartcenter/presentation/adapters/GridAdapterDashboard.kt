/*
 * Feeds a RecyclerView with the Dashboard's app tiles. The item count is the number of apps,
 * capped at seven, plus one; the view type tells the app tiles from the closing all-apps tile.
 * Both kinds share the app_grid_item layout: an app tile is filled through bindAppTile, and the
 * last tile with fixed text and icon.
 */
package com.welderia.smartcenter.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welderia.smartcenter.R
import com.welderia.smartcenter.domain.entities.Application

/**
 * The Dashboard's most used apps: up to seven app tiles, then the "all apps" tile. A tap reports
 * the position and the tile's kind (tileKind 0 for an app, 1 for the "all apps" tile).
 */
class GridAdapterDashboard(private val clickListener: ItemClickListener) :
    RecyclerView.Adapter<GridAdapterDashboard.TileHolder>() {

    interface ItemClickListener {
        fun onItemClick(v: View, position: Int, tileKind: Int)
    }

    var apps: ArrayList<Application> = arrayListOf()

    private val appTiles: Int
        get() = minOf(apps.size, MAX_APP_TILES)

    /**
     * Example: 3 apps give 4 items (positions 0–2 are apps, 3 is all apps); 10 apps give 8 items,
     * and the last three apps are not shown.
     */
    override fun getItemCount(): Int = appTiles + 1

    override fun getItemViewType(position: Int): Int = if (position < appTiles) APP_TILE else ALL_APPS_TILE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileHolder =
        TileHolder(LayoutInflater.from(parent.context).inflate(R.layout.app_grid_item, parent, false))

    override fun onBindViewHolder(holder: TileHolder, position: Int) {
        val kind = getItemViewType(position)
        if (kind == APP_TILE) {
            bindAppTile(holder.itemView, apps[position])
        } else {
            holder.itemView.findViewById<TextView>(R.id.app_name).setText(R.string.dash_all_apps)
            holder.itemView.findViewById<ImageView>(R.id.app_logo).setImageResource(R.drawable.dash_all_apps)
        }
        // adapterPosition is read at tap time rather than the bound position, so a holder that has
        // moved reports where it stands now.
        holder.itemView.setOnClickListener { clickListener.onItemClick(it, holder.adapterPosition, kind) }
    }

    class TileHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        private const val MAX_APP_TILES = 7
        private const val APP_TILE = 0
        private const val ALL_APPS_TILE = 1
    }
}
