/*
 * Backs a RecyclerView of TV channels whose rows show a service RSN, name and logo, and lets a
 * drag swap two channels. A drag ends in onDragIsOccured, which rewrites serviceRSN on the
 * affected rows, moves the displaced neighbour back to the dragged channel's old slot through
 * onItemMove, then sends a ResponsiveCommand to the TV. Only after the TV answers and isTVActive
 * holds does swapRSNinDB swap the two RSNs in both channel tables. revertChannelChanges undoes a
 * swap locally through changeMove and reorderChannels, which post their UI work to the main
 * thread. channelList is shared by all of these and must be a mutable list.
 */
package com.welderia.smartcenter.presentation.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.welderia.smartcenter.R
import com.welderia.smartcenter.TheApp
import com.welderia.smartcenter.data.database.TVDataBase
import com.welderia.smartcenter.data.db_entities.CHFROMTV
import com.welderia.smartcenter.presentation.widgets.ItemTouchHelperAdapter
import com.welderia.smartcenter.utilities.isTVActive
import com.welderia.supertvcommunicator.ResponsiveCommand
import java.util.Collections
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * context supplies colours and, cast to Activity, the UI thread; listener is handed to every
 * ViewHolder and receives a chosen channel's name, RSN text and gnId.
 */
class ChannelListAdapter(
    private val context: Context,
    private var channelList: List<CHFROMTV>?,
    val listener: (selectedList: ArrayList<String>) -> Unit,
    ) : RecyclerView.Adapter<ChannelListAdapter.ViewHolder>(), ItemTouchHelperAdapter {

    private var selectedRsn: Int = 0

    /**
     * Maps an RSN to the holder that last bound it; entries are overwritten on rebind and never
     * removed, so a key can point to a holder now showing another channel.
     */
    @SuppressLint("UseSparseArrays")
   var holdersByRsn = HashMap<Int, ViewHolder>()
    /**
     * Keeps the given list by reference, so later drags, swaps and removals act on the filtered
     * list; notifyDataSetChanged rebinds every visible row.
     */
    fun filterList(filteredChannelList: ArrayList<CHFROMTV>) {
        channelList = filteredChannelList
        notifyDataSetChanged()
    }

    /**
     * Throws if channelList is null, so a list must be set before the RecyclerView queries the
     * adapter.
     */
    override fun getItemCount(): Int = channelList!!.size
    override fun onDragIsOccured(fromPosition: Int, toPosition: Int, currentPosition: Int) {
        // Picks the neighbour of toPosition on the side of currentPosition; when the two are equal
        // it falls back to fromPosition, and neither move below runs.
        var toPositionOldRSNTemp:Int = 0
        if (toPosition > currentPosition){
            toPositionOldRSNTemp = toPosition - 1;
        } else if (toPosition < currentPosition){
            toPositionOldRSNTemp = toPosition + 1;
        } else{
            toPositionOldRSNTemp = fromPosition  ;
        }
        val toPositionOldRSN = toPositionOldRSNTemp;
        val toPositionNew    = toPosition + 1
        val currentPositionNew  = currentPosition + 1
        val channelName = channelList?.get(toPosition)?.name!!

        // Example: toPosition 5 and currentPosition 2 give toPositionOldRSN 4, so row 4 takes RSN
        // 3 and row 5 takes RSN 6; onItemMove(4, 2) below then carries row 4 back to index 2,
        // leaving the two channels swapped.
        if(toPositionOldRSN > toPosition){
            channelList?.get(toPositionNew)?.serviceRSN = currentPositionNew
        }else{
            channelList?.get(toPosition - 1)?.serviceRSN = currentPositionNew
        }
        channelList?.get(toPosition)?.serviceRSN    = toPositionNew
        this.notifyDataSetChanged()

        // A neighbour already at currentPosition needs no extra shift, which is the case when
        // dragging to an adjacent row.
        if(toPosition > currentPosition) { // top-bottom
            val toPositionOldRSNOffset = toPosition - 1
            if(toPositionOldRSNOffset != currentPosition){
                onItemMove(toPositionOldRSNOffset, currentPosition)
                this.notifyDataSetChanged()
            }
        }else if(toPosition < currentPosition) { // botton-top
            if(toPositionNew != currentPosition) {
                onItemMove(toPositionNew, currentPosition)
                this.notifyDataSetChanged()
            }
        }
        // The 1-based pair sent here, currentPosition + 1 and toPosition + 1, is also the pair
        // swapped in the database after the reply.
        goToCommand(currentPositionNew, channelName, toPositionNew)
    }

    /**** COMMUNICATION PART - START ***/
    private fun goToCommand(oldChannelId:Int, channelName:String, newChannelId:Int){
        // The same channel name fills both name arguments, so only the number differs between the
        // old and new entry.
        val value = object : ResponsiveCommand(oldChannelId, channelName, newChannelId, channelName) {
            override fun onResponseReady(response: String?) {
                // only update the database once the TV has taken the new order
                GlobalScope.launch {
                    if (isTVActive()) {
                        swapRSNinDB(oldChannelId, newChannelId)
                    }
                }
            }
        }
        value.sendToTV(value)
    }

    /**** COMMUNICATION PART - END ***/


    /**
     * Change channels rsn (channel ids) so the selected element will be exactly the place where from position
     * is directed by swipe.
     */
     private fun reorderChannels( fromPosition:Int, toPosition: Int, currentPosition: Int ){
        // Unlike onDragIsOccured, the side of the displaced neighbour follows fromPosition versus
        // toPosition, and shifts go through changeMove, which also renumbers RSNs.
        val channelName = channelList?.get(toPosition)?.name!!

        if(fromPosition > toPosition ){
            channelList?.get(toPosition+1)?.serviceRSN = currentPosition + 1 // to switch places with of moved tv
        }else {
            channelList?.get(toPosition-1)?.serviceRSN = currentPosition + 1 // to switch places with of moved tv
        }
        channelList?.get(toPosition)?.serviceRSN   = toPosition + 1    // to assign new position of moved TV

        (context as Activity).runOnUiThread(Runnable {
            this.notifyDataSetChanged()
        })

        if(toPosition > currentPosition){
            if( (toPosition -1) != currentPosition){
                this.changeMove(toPosition-1, currentPosition)
                (context as Activity).runOnUiThread(Runnable {
                    this.notifyDataSetChanged()
                })
            }
        }else if(toPosition < currentPosition){
            if( (toPosition+1) != currentPosition){
                this.changeMove(toPosition+1, currentPosition)
                (context as Activity).runOnUiThread(Runnable {
                    this.notifyDataSetChanged()
                })
            }
        }
    }


    /**
     * Bubbles the row at fromPosition to toPosition by adjacent swaps; from 1 to 4 swaps (1,2),
     * (2,3), (3,4), so rows 2 to 4 shift up one. Collections.swap needs channelList to be mutable.
     */
    fun changeMove(fromPosition:Int,toPosition:Int) {
        var from = fromPosition
        var to = toPosition


        if (from < to) {
            for (i in from until to) {
                Collections.swap(channelList, i, i + 1)
            }
        } else {
            for (i in from downTo to + 1) {
                Collections.swap(channelList, i, i - 1)
            }
        }

        (context as Activity).runOnUiThread(Runnable {
            notifyItemMoved(from, to)

            val min = Math.min(from, to)
            val max = Math.max(from, to)
            for (i in min..max) {
                channelList?.get(i)?.serviceRSN = i + 1; // rsn is the 1-based position
                notifyItemChanged(i)
            }
        })
    }

    // removing from list case
    override fun onItemDismiss(position: Int) {
        (channelList as ArrayList<CHFROMTV>).removeAt(position)
        // Later rows keep their serviceRSN, and nothing is sent to the TV or database; the
        // preceding cast requires channelList to be an ArrayList.
        notifyItemRemoved(position);
    }

    // Switching editing case (drag and swipe)
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {

        // Same adjacent-swap shift as changeMove but serviceRSN is left untouched; onDragIsOccured
        // sets the RSNs it needs itself.
        var from = fromPosition
        var to = toPosition


        if (from < to) {
            for(i in from until to){
                Collections.swap(channelList, i, i + 1)
            }
        } else {
            for(i in from downTo to+1){
                Collections.swap(channelList, i, i - 1)
            }
        }

        notifyItemMoved(fromPosition, toPosition);


        // Always reports the move as accepted to the caller.
        return true;
    }
    /**
     * Takes 1-based RSNs and works on indexes. Example old 6, new 3: changeMove(2, 5) carries row
     * 2 to index 5, then reorderChannels(4, 5, 2) gives row 4 RSN 3, row 5 RSN 6, and moves row 4
     * back to index 2. Equal ids do nothing.
     */
    fun revertChannelChanges(oldChannelId:Int, newChannelId:Int){
        if (oldChannelId > newChannelId){
             changeMove(newChannelId-1, oldChannelId-1)
             reorderChannels(oldChannelId-2, oldChannelId-1, newChannelId-1)
        } else if (oldChannelId <newChannelId){
             changeMove(newChannelId-1 ,  oldChannelId-1)
             reorderChannels( oldChannelId, oldChannelId-1, newChannelId-1)
        }
    }

    // This part make sure that we update rsn in db as well
   suspend  fun swapRSNinDB(oldChannelId:Int, newChannelId:Int){
        // Swaps the two RSNs in three updates with -1 as a holding value: for old 3 and new 6,
        // rows at 3 become -1, rows at 6 become 3, then rows at -1 become 6. Without the holding
        // step the second update would also catch the rows just changed.
        val tvDB = TVDataBase.getInstance(TheApp.applicationContext())
        val tvChannelDao = tvDB.chDao()
        if(tvChannelDao!=null) {
            tvChannelDao.updateServiceRSN(oldChannelId, -1)
            tvChannelDao.updateServiceRSN(newChannelId, oldChannelId)
            tvChannelDao.updateServiceRSN(-1, newChannelId)
        }

        // The same three-step swap is applied to the second table; each DAO is skipped when null.
        val tvChannelDirectDao = tvDB.tvChannelDao()
        if(tvChannelDirectDao!=null) {
            tvChannelDirectDao.updateServiceRSN(oldChannelId, -1)
            tvChannelDirectDao.updateServiceRSN(newChannelId, oldChannelId)
            tvChannelDirectDao.updateServiceRSN(-1, newChannelId)
        }
    }

    /**** VIEW BIND PART - START ***/
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val channelItem: CHFROMTV = channelList!![position]

        holder.mChannelId.text = channelItem.serviceRSN.toString()
        holder.mChannelName.text = channelItem.name
        holder.gnId = channelItem.gn_id

        holdersByRsn[channelItem.serviceRSN] = holder

        // RSNs start at 1, so the initial selectedRsn of 0 matches no channel. Any other channel
        // is shown unselected, since a recycled holder keeps the selection of the row it showed.
        if(selectedRsn == channelItem.serviceRSN){
            holder.mIsCheck = 1
            holder.mChannelSelectLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.channel_layout_color))
            holder.mChangeChannelNumber.visibility = View.VISIBLE
            holder.mList.clear()

        } else {
            holder.mIsCheck = 0
            holder.mChannelSelectLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.epg_event_layout_text))
            holder.mChannelLogo.setBackgroundColor(ContextCompat.getColor(context, R.color.epg_event_layout_text))
            holder.mChangeChannelNumber.visibility = View.GONE
        }

        // Blank logos skip Picasso; type 2 picks the radio icon and any other type the TV icon,
        // both here and as Picasso's error image, and resize uses the item's width and height
        // converted to Int.
        if(channelItem.logo.isNotBlank()){
            TheApp.picasso.load(channelItem.logo)
                    .placeholder(R.drawable.loading_copy)
                    .transform(RoundedCornersTransformation(5, 5))
                    .error(if(channelItem.type == 2) R.drawable.radio else R.drawable.tv)
                    .resize(channelItem.width.toInt(), channelItem.height.toInt())
                    .into(holder.mChannelLogo)
        }else{
            holder.mChannelLogo.setImageResource(if(channelItem.type == 2) R.drawable.radio else R.drawable.tv)
        }
    }

    /**** VIEW BIND PART - END ***/
    /**** VIEW HOLDER CLASS - START ====****/

    class ViewHolder(context: Context, itemView: View, val listener: (selectedList: ArrayList<String>) -> Unit) : RecyclerView.ViewHolder(itemView){
        /**
         * 1 while the row is shown as selected and 0 otherwise; both onBindViewHolder and the row
         * click set it.
         */
        var mIsCheck = 0
        var mChannelId: TextView             = itemView.findViewById(R.id.channel_id)
        var mChannelName: TextView           = itemView.findViewById(R.id.text_channel_name)
        var mChannelLogo: ImageView          = itemView.findViewById(R.id.img_channel_logo)
        var mChannelSelectLayout: ConstraintLayout   = itemView.findViewById(R.id.channel_select_layout)
        var mChangeChannelNumber: TextView   = itemView.findViewById(R.id.change_channel_number)
        var mList: ArrayList<String>    = arrayListOf()
        var gnId: String = ""
        init {
            // Tapping toggles only this holder's state and colours; the next bind resets them from
            // selectedRsn.
            mChannelSelectLayout.setOnClickListener {
                if(mIsCheck == 0) {
                    mIsCheck = 1
                    mChannelSelectLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.channel_layout_color))
                    mChannelLogo.setBackgroundColor(ContextCompat.getColor(context, R.color.channel_layout_color))
                    mChangeChannelNumber.visibility = View.VISIBLE
                    mList.clear()
                } else {
                    mIsCheck = 0
                    mChannelSelectLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.epg_event_layout_text))
                    mChannelLogo.setBackgroundColor(ContextCompat.getColor(context, R.color.epg_event_layout_text))
                    mChangeChannelNumber.visibility = View.GONE
                }
            }

            // The same mList object is cleared and refilled on each tap here and on selection, so
            // a receiver that keeps it sees its contents change.
            mChangeChannelNumber.setOnClickListener {
                mList.clear()
                mList.add(mChannelName.text.toString())
                mList.add(mChannelId.text.toString())
                mList.add(gnId)
                listener.invoke(mList)
            }
        }
    }

    /**** VIEW HOLDER CLASS - END ====****/

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
        // Uses the adapter's context rather than parent.context for the holder; attachToRoot false
        // lets RecyclerView add the row itself.
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.channel_list_1_view_item, parent, false)

        return ViewHolder(context, itemView, listener)
    }

}
