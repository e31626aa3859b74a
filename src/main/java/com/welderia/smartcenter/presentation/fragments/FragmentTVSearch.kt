/*
 * Runs a TV discovery through VSSuperTVCommunicator and fills a ListView with each distinct TV
 * found, keyed by MAC address. Each search() makes a new listener and stores it in listener; the
 * callbacks compare themselves to that field, so results from an earlier or stopped search are
 * dropped. connect, back and onDestroyView clear listener before calling stopTVSearch, which also
 * turns that search's stop callback into a no-op. showState redraws the status area on every found
 * TV and when the search ends.
 */
package com.welderia.smartcenter.presentation.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.welderia.smartcenter.R
import com.welderia.smartcenter.data.mappers.TVMapper
import com.welderia.smartcenter.presentation.MainActivity
import com.welderia.smartcenter.presentation.SetupActivity
import com.welderia.smartcenter.presentation.TVEstablisher
import com.welderia.smartcenter.presentation.fragments.core.BaseFragment
import com.welderia.smartcenter.presentation.widgets.IOnBackPressed
import com.welderia.supertvcommunicator.TV
import com.welderia.supertvcommunicator.TVDetectionListener
import com.welderia.supertvcommunicator.VSSuperTVCommunicator

/**
 * Searches the network for TVs and lists them; a tap connects to that TV and goes on to the end
 * page. In the setup flow the main screen is opened first, so it stays when the end page closes.
 * Back stops the search (TVDetectActivity then reconnects a stored TV).
 */
class FragmentTVSearch : BaseFragment(), IOnBackPressed {
    private val tvs = ArrayList<TV>()
    private var adapter: ArrayAdapter<TV>? = null
    /** The listener of the search under way; callbacks of any other search are ignored. */
    private var listener: TVDetectionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tv_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter draws from tvs directly; the code changes tvs first and then calls
        // notifyDataSetChanged.
        adapter = object : ArrayAdapter<TV>(view.context, R.layout.item_tv_search, tvs) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_tv_search, parent, false)
                val tv = tvs[position]
                row.findViewById<TextView>(R.id.tv_search_item_name).text = tv.displayName
                row.findViewById<TextView>(R.id.tv_search_item_address).text =
                        getString(R.string.tv_search_item_address, tv.ipAddress, tv.macAddress)
                return row
            }
        }
        val list = view.findViewById<ListView>(R.id.tv_search_list)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> connect(tvs[position]) }
        view.findViewById<Button>(R.id.tv_search_again).setOnClickListener { search() }
        search()
    }

    private fun search() {
        tvs.clear()
        adapter?.notifyDataSetChanged()
        val searchListener = object : TVDetectionListener {
            override fun onTvDetectionStarted() {}

            override fun onTVFound(tv: TV) {
                // This checks identity, not equality, so only the listener of the latest search()
                // passes. A TV already listed under the same MAC address is skipped, so a repeated
                // announcement adds no row.
                if (listener !== this || tvs.any { it.macAddress == tv.macAddress }) return
                tvs.add(tv)
                adapter?.notifyDataSetChanged()
                showState(true)
            }

            override fun onTvDetectionStopped(userInitiated: Boolean) {
                if (listener !== this) return
                listener = null
                showState(false)
            }
        }
        listener = searchListener
        // The searching state is shown before the call, since onTvDetectionStarted does nothing.
        showState(true)
        VSSuperTVCommunicator.getInstance().startTVSearch(searchListener)
    }

    private fun showState(searching: Boolean) {
        // Callbacks can arrive after the view is destroyed; then nothing is drawn.
        val view = view ?: return
        view.findViewById<View>(R.id.tv_search_progress).visibility = if (searching) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.tv_search_again).visibility = if (searching) View.GONE else View.VISIBLE
        // A found TV takes priority over the searching state: with one TV listed, the pick prompt
        // shows even while the search runs.
        view.findViewById<TextView>(R.id.tv_search_status).setText(when {
            tvs.isNotEmpty() -> R.string.tv_search_pick
            searching -> R.string.tv_search_searching
            else -> R.string.tv_search_none
        })
    }

    private fun connect(tv: TV) {
        // Cleared first, so any callback from the stopped search is ignored.
        listener = null
        VSSuperTVCommunicator.getInstance().stopTVSearch()
        TVEstablisher.start(TVMapper().toDbTv(tv))
        val activity = requireActivity()
        if (activity is SetupActivity) {
            activity.selectedTV = tv
            startActivity(Intent(activity, MainActivity::class.java))
        }
        findNavController().navigate(R.id.action_tvSearchFragment_to_tvSearchEndFragment)
    }

    override fun onBackPressed() {
        listener = null
        VSSuperTVCommunicator.getInstance().stopTVSearch()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only a search that is still running is stopped; a search that has ended already cleared
        // listener in onTvDetectionStopped.
        if (listener != null) {
            listener = null
            VSSuperTVCommunicator.getInstance().stopTVSearch()
        }
    }
}
