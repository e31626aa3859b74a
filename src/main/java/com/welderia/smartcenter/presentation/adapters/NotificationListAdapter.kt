/*
 * Shows stored notification records in a RecyclerView, one row per entry with its description,
 * day, month and time, and an icon visible only when state is true. The adapter keeps the caller's
 * mutable list itself, so removeItem and restoreItem change that same list and then notify the
 * RecyclerView of the single position changed. Calling restoreItem with the removed item and its
 * old position undoes removeItem.
 */
package com.welderia.smartcenter.presentation.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welderia.smartcenter.R
import com.welderia.smartcenter.data.db_entities.DBFirebaseNotification

class NotificationListAdapter(context: Context, noticationList: MutableList<DBFirebaseNotification>) : RecyclerView.Adapter<NotificationListAdapter.MyViewHolder>() {

    private val notifications: MutableList<DBFirebaseNotification> = noticationList
    override fun getItemCount(): Int {
        return notifications.size
    }

    fun removeItem(position: Int) {
        notifications.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * position must lie between 0 and the current size; entries at and after it shift up by one.
     */
    fun restoreItem(item: DBFirebaseNotification, position: Int) {
        notifications.add(position, item)
        notifyItemInserted(position)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.bind(notifications[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.notification_list_item, parent, false)
        return MyViewHolder(view)
    }

    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        val viewForeground: LinearLayout = itemView.findViewById(R.id.view_foreground)
        fun bind(notif: DBFirebaseNotification) {
            // The icon is set both ways on each bind because a recycled holder keeps the
            // visibility left by a previous notification.
            if(!notif.state) {
                val notification_icon = itemView.findViewById<ImageView>(R.id.notification_icon)
                notification_icon.visibility = View.INVISIBLE
            } else {
                itemView.findViewById<ImageView>(R.id.notification_icon).visibility = View.VISIBLE
            }
            val notificationName = itemView.findViewById<TextView>(R.id.notification_name)
            notificationName.text = notif.desc
            val notificationDate = itemView.findViewById<TextView>(R.id.notification_day)
            notificationDate.text = notif.day
            val notificationMonth = itemView.findViewById<TextView>(R.id.notification_month)
            notificationMonth.text = notif.month
            val notificationTime = itemView.findViewById<TextView>(R.id.notification_time)
            notificationTime.text = notif.time
        }
    }

}
