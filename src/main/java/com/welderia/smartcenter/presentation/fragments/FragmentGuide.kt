/*
 * Shows a program guide grid fed by the AiringRepo.guide LiveData and opens a channel or program
 * screen from grid taps or from a full-screen search popup. Each emitted channel-to-programs map
 * is wrapped in an EPGDataImpl and handed to the EPG view. When the popup opens, that same epgData
 * is flattened into allEvents, which the search text watcher filters. The grid's scroll offset is
 * saved to AiringRepo.guidePosition in onPause and restored on the first guide emission, with
 * firstGuidePending marking that first emission. Orientation decides bottom navigation visibility,
 * which header buttons get listeners and how many search result columns are used.
 */
package com.welderia.smartcenter.presentation.fragments

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welderia.smartcenter.R
import com.welderia.smartcenter.State
import com.welderia.smartcenter.TheApp
import com.welderia.smartcenter.data.db_entities.DBCH
import com.welderia.smartcenter.data.db_entities.DBProgram
import com.welderia.smartcenter.data.repos.AiringRepo
import com.welderia.smartcenter.presentation.ChannelActivity
import com.welderia.smartcenter.presentation.MainActivity
import com.welderia.smartcenter.presentation.MirrorActivity
import com.welderia.smartcenter.presentation.NotificationListActivity
import com.welderia.smartcenter.presentation.ProgramActivity
import com.welderia.smartcenter.presentation.adapters.SearchResultAdapter
import com.welderia.smartcenter.presentation.widgets.epg.EPG
import com.welderia.smartcenter.presentation.widgets.epg.EPGClickListener
import com.welderia.smartcenter.presentation.widgets.epg.EPGData
import com.welderia.smartcenter.presentation.widgets.epg.EPGDataImpl
import com.welderia.smartcenter.utilities.extensions.showDialog
import com.welderia.smartcenter.utilities.fbevents.SmartCenterEvents
import com.welderia.smartcenter.utilities.isTVActive

class FragmentGuide : Fragment() {

    /**
     * Stays null until the repository has produced a guide, so the search list build and
     * channel-list handoff do nothing before then.
     */
    private var epgData: EPGData? = null
    private var inputMethodManager: InputMethodManager? = null
    private var guide: Map<DBCH, List<DBProgram>> = emptyMap()
    /**
     * Set each time the popup is shown so openChannel and openProgram can hide the keyboard of its
     * search field; it is not cleared on dismissal.
     */
    private var searchPopupView: View? = null
    /**
     * Kept only so onDestroyView can dismiss the last popup shown.
     */
    private var searchPopup: PopupWindow? = null
    /**
     * Flattened (channel, program) pairs rebuilt from epgData each time showSearchPopup runs; the
     * text watcher searches it, and openChannel with position -1 picks a channel's programs from
     * it.
     */
    private val allEvents = ArrayList<Pair<DBCH, DBProgram>>()

    /**
     * Routes EPG view callbacks to this fragment's navigation methods; the positions are indices
     * supplied by the EPG view.
     */
    val epgListener = object : EPGClickListener {

        override fun onChannelClicked(channelPosition: Int, epgChannel: DBCH) {
            openChannel(channelPosition, epgChannel)
        }

        override fun onEventClicked(channelPosition: Int, programPosition: Int, epgEvent: DBProgram) {
            openProgram(epgEvent)
        }

        // The reset button redraws with true, while the first guide emission passes false.
        override fun onResetButtonClicked() {
            view?.findViewById<EPG>(R.id.epg)?.recalculateAndRedraw(true)
        }
    }

    /**
     * Observing with viewLifecycleOwner stops emissions when the view is destroyed; null emissions
     * are skipped entirely.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (AiringRepo.guide.observe(viewLifecycleOwner, Observer {
            it?.let {
                guide = it
                epgData = EPGDataImpl(guide)
                requireView().findViewById<EPG>(R.id.epg).setEPGData(epgData!!)

                // The EPG is redrawn only while the saved scroll position is (0, 0). The first
                // emission recalculates and redraws, and later emissions call updateNewChannels.
                // Otherwise the first emission scrolls back to the saved position.
                if(AiringRepo.guidePosition.first == 0 && AiringRepo.guidePosition.second == 0) {
                    if (firstGuidePending)
                        view?.findViewById<EPG>(R.id.epg)?.recalculateAndRedraw(false)
                    else
                        requireView().findViewById<EPG>(R.id.epg).updateNewChannels()
                } else if (firstGuidePending)
                    requireView().findViewById<EPG>(R.id.epg).scrollTo(AiringRepo.guidePosition.first, AiringRepo.guidePosition.second)
                // The flag is set to true only when the fragment object is constructed, and
                // nothing here sets it back, so only the first non-null emission per instance
                // restores or fully redraws.
                firstGuidePending = false
            }
        }))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the user's rotation choice apply while this fragment is in use.
        lifecycleActivity?.requestedOrientation=ActivityInfo.SCREEN_ORIENTATION_USER
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_guide, container, false)
        // The host is cast to MainActivity because setBottomNavVisibility is called on it below.
        val activity = lifecycleActivity as MainActivity
        inputMethodManager = (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)

        view.findViewById<TextView>(R.id.guide_search_bar).setOnClickListener {
            showSearchPopup()
        }

        view.findViewById<EPG>(R.id.epg).setEPGClickListener(epgListener)

        // The portrait layout carries the bell and mirror buttons, looked up with safe calls.
        // Landscape hides the bottom navigation, and any other orientation value leaves it
        // unchanged.
        if (activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setBottomNavVisibility(View.VISIBLE)

            view.findViewById<ImageButton>(R.id.bell)?.setOnClickListener {
                val intent = Intent(lifecycleActivity, NotificationListActivity::class.java)
                startActivity(intent)
            }
            view.findViewById<ImageButton>(R.id.mirror)?.setOnClickListener {
                // Whether a TV is active is checked at click time; without one, the NO_CONNECTION
                // dialog is shown instead of the mirror screen.
                if (isTVActive()) {
                    val intent = Intent(lifecycleActivity, MirrorActivity::class.java)
                    startActivity(intent)
                } else {
                    showDialog(childFragmentManager, State.NO_CONNECTION)
                }
            }
        } else if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setBottomNavVisibility(View.GONE)
        }

        // Fills the grid from the repository's current value so it can draw before the observer
        // attached in onActivityCreated delivers anything.
        AiringRepo.guide.value?.let {
            guide = it.toMap()
            epgData = EPGDataImpl(guide)
            view.findViewById<EPG>(R.id.epg).setEPGData(epgData!!)
        }

        val mirrorButton = view.findViewById<ImageButton>(R.id.mirror)
        // This check runs once per view creation, so the dimmed 0.2 alpha does not follow later
        // changes in TV state.
        if(isTVActive())
            mirrorButton?.alpha = 1f
        else
            mirrorButton?.alpha = 0.2f

        return view
    }

    override fun onPause() {
        super.onPause()
        // Stores the EPG view's scroll offsets so the first guide emission after the view is
        // recreated can scroll back to them.
        val guide_epg = requireView().findViewById<EPG>(R.id.epg)
        AiringRepo.guidePosition = Pair(guide_epg.scrollX, guide_epg.scrollY)
    }

    var firstGuidePending=true

    /**
     * The program list reaches ChannelActivity through AiringRepo.temp_programList_hack, and only
     * the channel goes into the intent. A position of -1 comes from search, where no grid index is
     * known; for example, choosing channel X collects every program paired with X in allEvents.
     * That list is stored only if epgData is non-null.
     */
    fun openChannel(channelPosition: Int, epgChannel: DBCH) {
        val programList = ArrayList<DBProgram>()
        if(channelPosition != -1) {
            epgData?.let { AiringRepo.temp_programList_hack = it.getEvents(channelPosition) }
        }
        else {
            allEvents.forEach { pair ->
                if (pair.first == epgChannel) programList.add(pair.second)
            }
            epgData?.let { AiringRepo.temp_programList_hack = programList }
        }

        inputMethodManager?.hideSoftInputFromWindow(searchPopupView?.findViewById<EditText>(R.id.search_bar)?.windowToken, 0)
        val intent = Intent(lifecycleActivity, ChannelActivity::class.java)
        intent.putExtra("channel_activity_programs", epgChannel)
        startActivity(intent)
    }

    /**
     * Hides the search keyboard first because program taps can come from the search popup as well
     * as the grid.
     */
    fun openProgram(program: DBProgram) {
        inputMethodManager?.hideSoftInputFromWindow(searchPopupView?.findViewById<EditText>(R.id.search_bar)?.windowToken, 0)
        val intent = Intent(lifecycleActivity, ProgramActivity::class.java)
        intent.putExtra("program_activity_programs", program)
        startActivity(intent)
    }

    /**
     * Builds a new focusable, full-screen popup on every call, wiring its close button, result
     * adapter and text watcher, and records it in searchPopup.
     */
    fun showSearchPopup() {

        val activity = lifecycleActivity as MainActivity
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = inflater.inflate(R.layout.application_search, null)
        val popup = PopupWindow(
            contentView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            true
        )
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            popup.elevation = (5.0f)
        }
        contentView.findViewById<EditText>(R.id.search_bar).requestFocus()
        // Forces the keyboard open because the search field has just taken focus inside the popup.
        inputMethodManager?.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS)
        searchPopupView = contentView
        contentView.findViewById<TextView>(R.id.search_result_header).text = getString(R.string.programs)
        contentView.findViewById<EditText>(R.id.search_bar).hint=getString(R.string.search_on_programs)
        contentView.findViewById<ImageButton>(R.id.close).setOnClickListener {
            inputMethodManager?.hideSoftInputFromWindow(contentView.findViewById<EditText>(R.id.search_bar).windowToken, 0)
            popup.dismiss()
        }

        // If epgData is null, allEvents keeps whatever it held from an earlier popup.
        epgData?.let {
            allEvents.clear()
            for(i in 0 until it.channelCount) {
                val channel = it.getChannel(i)
                allEvents.addAll(it.getEvents(i).map { event -> Pair(channel, event) })
            }
        }

        // searchList holds both DBProgram and DBCH items, and the adapter keeps this same list.
        // Clearing and refilling it and then calling notifyDataSetChanged is how results reach the
        // screen.
        val searchList = mutableListOf<Any>()
        val programs = ArrayList<Pair<DBCH, DBProgram>>()
        val channels = HashMap<String, Pair<DBCH, DBProgram>>()

        // Both selector branches log the search-open event with the item's gn_id and "Guide"
        // before navigating. Channels go through openChannel with -1 because their grid index is
        // unknown here.
        val adapter = SearchResultAdapter(
            lifecycleActivity as Context,
            searchList,
            { },
            selectorFunction = { any ->
                when (any) {
                    is DBCH -> {
                        SmartCenterEvents.openBySearch(TheApp.applicationContext(), any.gn_id, "Guide")
                        openChannel(-1, any)
                    }
                    is DBProgram -> {
                        SmartCenterEvents.openBySearch(TheApp.applicationContext(), any.gn_id, "Guide")
                        openProgram(any)
                    }
                }
            })
        contentView.findViewById<EditText>(R.id.search_bar).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(textInSearchbar: CharSequence?, start: Int, before: Int, count: Int) {
                val searchString: String
                searchList.clear()

                programs.clear()
                channels.clear()
                if (textInSearchbar != null) {
                    searchString = textInSearchbar.toString()
                    synchronized(allEvents) {
                        // Programs whose title contains the text, ignoring case, are listed first,
                        // followed by matching channels. For example, typing "news" adds a program
                        // titled "Evening News" and then the channel "News 24".
                        searchList.addAll(allEvents.filter { it.second.TITLE.contains(textInSearchbar, true) }.map { it.second })
                    }
                    synchronized(allEvents) {
                        // Every program of a matching channel gives one pair, so "News 24" with 30
                        // programs gives 30 pairs. The name-keyed map then collapses them to the
                        // last pair seen, and the order of the channels follows HashMap iteration.
                        programs.addAll(allEvents.filter { it.first.name!!.contains(textInSearchbar, true) })
                        // one entry per channel name
                        programs.forEach {
                            channels[it.first.name!!] = it
                        }
                        channels.forEach { pair ->
                            searchList.add(pair.value.first)
                        }
                    }
                }
                else
                    searchString = ""

                // When the text is null, the list is left empty and an empty search string is
                // passed.
                adapter.setSearchString(searchString)
                adapter.notifyDataSetChanged()
            }
            override fun afterTextChanged(p0: Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })

        val itemDecorator = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        val d = AppCompatResources.getDrawable(requireContext(), R.drawable.divider)
        itemDecorator.setDrawable(d!!)
        contentView.findViewById<RecyclerView>(R.id.rv_search_results).addItemDecoration(itemDecorator)
        contentView.findViewById<RecyclerView>(R.id.rv_search_results).adapter = adapter
        // Results use one column in portrait and two in any other orientation.
        if ((lifecycleActivity as Context).resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
          contentView.findViewById<RecyclerView>(R.id.rv_search_results).layoutManager = GridLayoutManager(lifecycleActivity, 1, RecyclerView.VERTICAL, false)
       else
          contentView.findViewById<RecyclerView>(R.id.rv_search_results).layoutManager = GridLayoutManager(lifecycleActivity, 2, RecyclerView.VERTICAL, false)
        // Centered over the fragment's container view, so this needs the fragment's view to exist.
        popup.showAtLocation(requireView().findViewById<ConstraintLayout>(R.id.container), Gravity.CENTER, 0, 0)
        searchPopup = popup
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dismisses the last popup shown so it does not stay on screen after the fragment's view
        // is gone.
        searchPopup?.dismiss()
    }
}
