/*
 * Loads every stored TV from the database on a background coroutine, then fills two lists on the
 * UI thread, kept index for index: dbTvs holds the database rows and userTvs the rows the list
 * shows. A TV is marked online only when a connection is live and its row is the active one.
 * Forgetting takes positions from DeleteTvAdapter, deletes the matching rows in the background,
 * removes them from dbTvs and asks the list adapter to drop the same positions.
 */
package com.welderia.smartcenter.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.welderia.smartcenter.R
import com.welderia.smartcenter.data.database.TVDataBase
import com.welderia.smartcenter.data.db_entities.DBTV
import com.welderia.smartcenter.domain.entities.UserTv
import com.welderia.smartcenter.presentation.MainActivity
import com.welderia.smartcenter.presentation.TVEstablisher
import com.welderia.smartcenter.presentation.adapters.DeleteTvAdapter
import com.welderia.smartcenter.presentation.adapters.MyTvListAdapter
import com.welderia.smartcenter.presentation.widgets.IOnBackPressed
import com.welderia.smartcenter.presentation.widgets.WindowPopUpControl
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The stored TVs: the connected one on its own card, the others in the list. "Forget" opens a
 * popup to pick TVs and, once confirmed, removes them from the database and the list.
 */
class MyTvFragment : Fragment(), IOnBackPressed {
    private val dbTvs = ArrayList<DBTV>()
    private val userTvs = ArrayList<UserTv>()
    private var listAdapter: MyTvListAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (lifecycleActivity as MainActivity).setBottomNavVisibility(View.GONE)
        val root = inflater.inflate(R.layout.fragment_my_tv, container, false)
        root.findViewById<View>(R.id.my_tv_back).setOnClickListener { lifecycleActivity?.onBackPressed() }
        root.findViewById<View>(R.id.my_tv_forget).setOnClickListener { showForgetWindow() }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read once before the load, so the rows reflect the connection status at that moment.
        val connected = TVEstablisher.tvConnectionStatus.value == true
        GlobalScope.launch {
            val tvs = TVDataBase.getInstance(view.context).tvDao().getAll()
            lifecycleActivity?.runOnUiThread {
                // The view may be gone by the time the query returns; then nothing is filled.
                if (getView() == null) return@runOnUiThread
                dbTvs.clear()
                userTvs.clear()
                for (tv in tvs) {
                    dbTvs.add(tv)
                    // The index in userTvs matches the one in dbTvs, which forgetTvs relies on
                    // when it maps popup positions back to database rows.
                    userTvs.add(UserTv(tv.friendlyName, tv.ip_address, connected && tv.isActive))
                }
                listAdapter = MyTvListAdapter(view.context, userTvs) { tv -> showConnectedTv(tv) }
                view.findViewById<ListView>(R.id.my_tv_list).adapter = listAdapter
                view.findViewById<View>(R.id.my_tv_empty).visibility = if (userTvs.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * The list hides the connected TV's row and reports it here; a TV reported offline is gone.
     */
    private fun showConnectedTv(tv: UserTv) {
        val view = view ?: return
        view.findViewById<TextView>(R.id.my_tv_connected_name).text = tv.tvName
        view.findViewById<TextView>(R.id.my_tv_connected_ip).text = tv.ipAddress
        view.findViewById<View>(R.id.my_tv_connected_layout).visibility = if (tv.isOnline) View.VISIBLE else View.GONE
    }

    private fun showForgetWindow() {
        if (userTvs.isEmpty()) return
        // Declared before the adapter so its selection callback can reach the window built just
        // after; until then window is null and the call is skipped.
        var window: WindowPopUpControl? = null
        val deleteAdapter = DeleteTvAdapter(requireContext(), userTvs) { selected ->
            window?.setButtonVisibility("deleteProcess", selected)
        }
        window = WindowPopUpControl(deleteAdapter, lifecycleActivity, this, R.layout.window_delete_tv) {
            // Copies the checked positions at the moment the popup confirms.
            forgetTvs(ArrayList(deleteAdapter.selectedList))
        }
    }

    private fun forgetTvs(positions: ArrayList<Int>) {
        // Rows are picked before any removal, while the positions still point at them.
        val forgotten = positions.map { dbTvs[it] }
        val dao = TVDataBase.getInstance(requireContext()).tvDao()
        GlobalScope.launch { forgotten.forEach { dao.delete(it) } }
        // Removing from the highest position down keeps the lower positions valid. For positions
        // [1, 3], removing 3 and then 1 takes the intended rows; removing 1 first would shift the
        // row at 3 down to 2.
        positions.sortedDescending().forEach { dbTvs.removeAt(it) }
        listAdapter?.removeRows(positions)
        view?.findViewById<View>(R.id.my_tv_empty)?.visibility = if (userTvs.isEmpty()) View.VISIBLE else View.GONE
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
        fun newInstance(fragment: Fragment?): MyTvFragment = MyTvFragment()
    }
}
