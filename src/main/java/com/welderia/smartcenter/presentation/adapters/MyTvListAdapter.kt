/*
 * Adapts a list of UserTv entries for a BaseAdapter view, showing each TV's name, IP address and
 * connection text in a recycled row. Binding an online entry hides its row, reports it through the
 * optional onClick callback and sets anyConnectedTv, while offline entries stay visible.
 * removeRows deletes entries from the passed-in list itself and drops their child views from the
 * last parent seen in getView, first marking online entries offline and reporting them.
 */
package com.welderia.smartcenter.presentation.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.welderia.smartcenter.R
import com.welderia.smartcenter.domain.entities.UserTv

class MyTvListAdapter(private val mContext: Context, private val mValues: List<UserTv>, private val onClick: ((UserTv) -> Unit)?) : BaseAdapter() {

    /**
     * Set on each getView call; removeRows uses it to drop child views and skips that step while
     * it is still null.
     */
    private var parentView: ViewGroup? = null
    /**
     * Starts at 0 and becomes 1 once getView binds any online entry; the setter is private and the
     * only assignment is to 1, so it never returns to 0.
     */
    var anyConnectedTv: Int = 0
        private set

    override fun getCount(): Int {
        return mValues.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var row: View? = null
        parentView = parent

        run {
            row = convertView
            val holder: ViewHolder

            if (row == null) {
                val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                row = inflater.inflate(R.layout.my_tv_list_view, null)

                holder = ViewHolder()
                holder.mTextView = row!!.findViewById(R.id.my_tv_name)
                holder.mTextIpAddressView = row!!.findViewById(R.id.ip_address)
                holder.mTextConnectView = row!!.findViewById(R.id.is_connected)
                holder.mLayout = row!!.findViewById(R.id.tv_layout_id)

                // The holder is kept in the row's tag so a recycled convertView reuses its
                // looked-up views instead of calling findViewById again.
                row!!.tag = holder

            } else {
                holder = row!!.tag as ViewHolder
            }

            holder.mTextView?.text = mValues[position].tvName
            holder.mTextIpAddressView?.text = mValues[position].ipAddress
            if (mValues[position].isOnline) {
                holder.mTextConnectView?.text = mContext.getString(R.string.text_connected)
                // This fires on every bind of an online entry, so scrolling or redrawing can
                // report the same TV more than once.
                onClick?.invoke(mValues[position])
                anyConnectedTv = 1
                row!!.visibility = View.GONE
            } else {
                row!!.visibility = View.VISIBLE
                holder.mTextConnectView?.text = mContext.getString(R.string.text_not_connect)
            }
        }

        return row!!
    }


    inner class ViewHolder {

        var mTextView: TextView? = null
        var mTextConnectView: TextView? = null
        var mTextIpAddressView: TextView? = null
        var mLayout: ConstraintLayout? = null
    }

    fun removeRows(listPosition: ArrayList<Int>) {
        var listPosition = listPosition
        var continueToRemove = false
        val nextPositions = ArrayList<Int>()

        var sortedPositions: List<Int>
        // Example: [4, 1] sorts to [1, 4]; index 1 is removed, 4 shifts to 3, and the recursive
        // call removes [3], the item first at 4.
        sortedPositions = listPosition.sorted()
        listPosition = ArrayList()
        listPosition.clear()
        for (a in sortedPositions)
            listPosition.add(a)

        val iterator = listPosition.iterator()
        while (iterator.hasNext()) {
            val i = iterator.next()

            if (mValues.isNotEmpty() && mValues[i].isOnline) {
                mValues[i].isOnline = false
                onClick?.invoke(mValues[i])
            }

            if (mValues.size > i) {
                (mValues as ArrayList<UserTv>).removeAt(i)
                parentView?.removeViewInLayout(parentView!!.getChildAt(i))
            }
            iterator.remove()
            val remainingPositions = ArrayList<Int>()
            val remainingIterator = listPosition.iterator()
            while (remainingIterator.hasNext()) {
                remainingPositions.add(remainingIterator.next())
            }
            // after a removal the remaining positions shift down by one
            nextPositions.clear()
            for (a in remainingPositions) {
                if (a != 0) nextPositions.add(a - 1)
            }
            // Only the first position is handled per call; any shifted positions left cause a
            // break and go to the recursive call, and positions that were 0 are dropped.
            if (nextPositions.size != 0) {
                continueToRemove = true
                break
            } else continueToRemove = false

        }

        if (continueToRemove) {
            removeRows(nextPositions)
        }
        notifyDataSetChanged()
    }

}
