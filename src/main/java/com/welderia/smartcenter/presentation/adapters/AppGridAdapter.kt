package com.welderia.smartcenter.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.welderia.smartcenter.R
import com.welderia.smartcenter.TheApp
import com.welderia.smartcenter.domain.entities.Application

/**
 * The Applications tab's grid: one tile (logo and name) per app of the TV.
 */
class AppGridAdapter(private val activity: FragmentActivity) : BaseAdapter() {

    /**
     * The apps shown, in grid order. setApps replaces them.
     */
    val apps = ArrayList<Application>()

    fun setApps(newApps: ArrayList<Application>) {
        apps.clear()
        apps.addAll(newApps)
    }

    override fun getCount(): Int = apps.size

    override fun getItem(position: Int): Any = apps[position]

    override fun getItemId(position: Int): Long = apps[position].id.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val tile = convertView ?: LayoutInflater.from(activity).inflate(R.layout.app_grid_item, parent, false)
        bindAppTile(tile, apps[position])
        return tile
    }
}

/**
 * Shows an app's name and logo on an app_grid_item tile; the placeholder stays without a logo.
 */
fun bindAppTile(tile: View, app: Application) {
    tile.findViewById<TextView>(R.id.app_name).text = app.name
    val logo = tile.findViewById<ImageView>(R.id.app_logo)
    if (app.logo.isNotBlank()) {
        TheApp.picasso.load(app.logo).placeholder(R.drawable.dash_app).into(logo)
    } else {
        logo.setImageResource(R.drawable.dash_app)
    }
}
