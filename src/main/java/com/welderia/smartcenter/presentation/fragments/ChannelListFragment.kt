package com.welderia.smartcenter.presentation.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.welderia.smartcenter.R
import com.welderia.smartcenter.data.database.TVDataBase
import com.welderia.smartcenter.data.db_entities.CHFROMTV
import com.welderia.smartcenter.presentation.MainActivity
import com.welderia.smartcenter.presentation.adapters.ChannelListAdapter
import com.welderia.smartcenter.presentation.widgets.IOnBackPressed
import com.welderia.smartcenter.presentation.widgets.SimpleItemTouchHelperCallback
import com.welderia.supertvcommunicator.VSSuperTVCommunicator
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The connected TV's channels in their order. Dragging a channel onto another swaps their
 * numbers; "change number" on a selected channel does the same for the number typed in. The
 * adapter sends each swap to the TV and stores it once the TV answers.
 */
class ChannelListFragment : Fragment(), IOnBackPressed {
    private val channels = ArrayList<CHFROMTV>()
    private var adapter: ChannelListAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (lifecycleActivity as MainActivity).setBottomNavVisibility(View.GONE)
        val root = inflater.inflate(R.layout.fragment_channel_list, container, false)
        root.findViewById<View>(R.id.channel_list_back).setOnClickListener { lifecycleActivity?.onBackPressed() }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mac = VSSuperTVCommunicator.getInstance().tv?.macAddress
        GlobalScope.launch {
            val stored = mac?.let { TVDataBase.getInstance(view.context).tvChannelDao().getAll(it) }.orEmpty()
            lifecycleActivity?.runOnUiThread {
                if (getView() == null) return@runOnUiThread
                channels.clear()
                channels.addAll(stored.sortedBy { it.serviceRSN })
                val recyclerView = view.findViewById<RecyclerView>(R.id.channel_list_rv)
                val channelAdapter = ChannelListAdapter(requireContext(), channels) { selected -> askNewNumber(selected) }
                adapter = channelAdapter
                recyclerView.adapter = channelAdapter
                ItemTouchHelper(SimpleItemTouchHelperCallback(channelAdapter)).attachToRecyclerView(recyclerView)
                view.findViewById<View>(R.id.channel_list_empty).visibility = if (channels.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * selected: the channel's name, its shown number and its gn_id.
     */
    private fun askNewNumber(selected: ArrayList<String>) {
        val current = channels.indexOfFirst { it.serviceRSN.toString() == selected[1] }
        if (current < 0) return
        val input = EditText(requireContext())
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.setText(selected[1])
        AlertDialog.Builder(requireContext())
            .setTitle(selected[0])
            .setMessage(R.string.channel_list_new_number)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val target = (input.text.toString().toIntOrNull() ?: return@setPositiveButton)
                    .coerceIn(1, channels.size) - 1
                if (target != current) {
                    adapter?.onItemMove(current, target)
                    adapter?.onDragIsOccured(current, target, current)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Back returns to the screen below on the back stack.
     */
    override fun onBackPressed() {
    }

    companion object {
        /**
         * fragment is the screen that opens this one; back returns to it through the back stack.
         */
        fun newInstance(fragment: Fragment?): ChannelListFragment = ChannelListFragment()
    }
}
