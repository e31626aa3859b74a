/*
 * Shows the stored notifications as a list and lets the user swipe one left to delete it from both
 * the database and the list. onCreate sets up the RecyclerView's layout, animator, divider and
 * swipe handling right away on the main thread. In parallel, a background coroutine reads every
 * row through the DAO and attaches the adapter on the UI thread. notifList is shared state: the
 * coroutine fills it, the adapter shows it, and onSwiped looks rows up in it by position before
 * deleting them through mDao.
 */
package com.welderia.smartcenter.presentation

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welderia.smartcenter.R
import com.welderia.smartcenter.data.dao.NotificationDao
import com.welderia.smartcenter.data.database.TVDataBase
import com.welderia.smartcenter.data.db_entities.DBFirebaseNotification
import com.welderia.smartcenter.presentation.adapters.NotificationListAdapter
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NotificationListActivity : AppCompatActivity(),RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {

    private lateinit var mAdapter: NotificationListAdapter
    /**
     * Backing list handed to the adapter. onSwiped reads the swiped row from it by adapter
     * position.
     */
    private lateinit var notifList: MutableList<DBFirebaseNotification>

    /**
     * Assigned only inside the coroutine in onCreate. While it is still null, the safe call in
     * onSwiped skips the database delete.
     */
    var mDao: NotificationDao? = null
    var mDb: TVDataBase? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
       setContentView(R.layout.activity_notification_list)

       findViewById<ImageView>(R.id.back_button).setOnClickListener{
          finish()
       }

        notifList = ArrayList()

        // The database is read off the main thread. Views are touched only inside runOnUiThread.
        GlobalScope.launch {
            mDb = TVDataBase.getInstance(this@NotificationListActivity)
            mDao = mDb?.notificationDao()

           var  list = mDao?.getAll()

            // The adapter is created only when the query returned rows. With zero rows no adapter
            // is set, so the list stays empty.
            if(list?.size != 0 ) {
                // Cleared first so the list holds exactly the query result.
                notifList.clear()
                for (item in list!!.iterator())
                    notifList.add(item)

                // RecyclerView may only be changed on the UI thread, so the adapter is built and
                // attached there.
                this@NotificationListActivity.runOnUiThread {
                    mAdapter = NotificationListAdapter(
                        this@NotificationListActivity,
                        notifList
                    )
                    findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter // finally set adapter to recyclerview
                }

            }
        }


        // These views are configured synchronously, so they are in place before the adapter
        // arrives from the coroutine.
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(applicationContext)

        findViewById<RecyclerView>(R.id.recycler_view).itemAnimator = DefaultItemAnimator()
       findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )
        // The activity itself is the listener, so left swipes come back to onSwiped below.
        val itemTouchHelperCallback = RecyclerItemTouchHelper(
            0,
            ItemTouchHelper.LEFT,
            this
        )
        ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(findViewById<RecyclerView>(R.id.recycler_view))
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int) {
        if (viewHolder is NotificationListAdapter.MyViewHolder) {
            // The row object is captured now, so the coroutine deletes this exact notification
            // even if positions change before it runs.
            val deletedItem: DBFirebaseNotification = notifList[viewHolder.adapterPosition]

            GlobalScope.launch {
                mDao?.delete(deletedItem)
                // The UI update runs only after the delete call returns. The adapter position is
                // read again at this point.
                this@NotificationListActivity.runOnUiThread{


                    // remove the item from recycler view
                    mAdapter.removeItem(viewHolder.getAdapterPosition())

                }
            }
        }
    }

}
