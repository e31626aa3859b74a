package com.welderia.smartcenter.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.welderia.smartcenter.R
import com.welderia.smartcenter.presentation.MainActivity
import com.welderia.smartcenter.presentation.widgets.IOnBackPressed
import com.welderia.supertvcommunicator.ResponsiveCommand
import com.welderia.supertvcommunicator.VSSuperTVCommunicator

/**
 * The recordings and reminders set on the connected TV (what a programme's Record and Remind
 * add), as the TV lists them: it answers GET_TIMER_LIST with one entry per timer, separated by ';'.
 */
class ScheduledDownloadedFragment : Fragment(), IOnBackPressed {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (lifecycleActivity as MainActivity).setBottomNavVisibility(View.GONE)
        val root = inflater.inflate(R.layout.fragment_scheduled_downloaded, container, false)
        root.findViewById<View>(R.id.scheduled_back).setOnClickListener { lifecycleActivity?.onBackPressed() }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val empty = view.findViewById<TextView>(R.id.scheduled_empty)
        if (VSSuperTVCommunicator.getInstance().tv == null) {
            empty.setText(R.string.text_not_connect)
            return
        }
        val command = object : ResponsiveCommand(TIMER_LIST) {
            override fun onResponseReady(status: String?) {
                val timers = status.orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
                lifecycleActivity?.runOnUiThread {
                    if (getView() == null) return@runOnUiThread
                    view.findViewById<ListView>(R.id.scheduled_list).adapter =
                        ArrayAdapter(view.context, android.R.layout.simple_list_item_1, timers)
                    empty.visibility = if (timers.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        }
        command.sendToTV(command)
    }

    /**
     * Back returns to the screen below on the back stack.
     */
    override fun onBackPressed() {
    }

    companion object {
        private const val TIMER_LIST = "GET_TIMER_LIST"

        /**
         * fragment is the screen that opens this one; back returns to it through the back stack.
         */
        fun newInstance(fragment: Fragment?): ScheduledDownloadedFragment = ScheduledDownloadedFragment()
    }
}
