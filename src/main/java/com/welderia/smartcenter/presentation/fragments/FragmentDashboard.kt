/*
 * Builds the dashboard screen: a grid of most used apps, primetime and recommended program
 * carousels, and entry points for TV selection, power, mirroring, program search, Alexa login and
 * a banner ad. LiveData from AiringRepo and AppRepo feeds the adapters and the cached fields. The
 * guide map kept in channelProgramsMap is what the search popup and openChannel read later.
 * Carousel scroll positions are written to AiringRepo in onPause and restored on the first list
 * delivery after the view is rebuilt. The TV dropdown, power-off and search popups are built on
 * demand. The TV list is loaded in this fragment's coroutine scope on Main, with the database read
 * on IO.
 */
package com.welderia.smartcenter.presentation.fragments

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.ncorti.slidetoact.SlideToActView
import com.welderia.smartcenter.Brand
import com.welderia.smartcenter.R
import com.welderia.smartcenter.State
import com.welderia.smartcenter.TheApp
import com.welderia.smartcenter.data.AppDatabase
import com.welderia.smartcenter.data.db_entities.DBCH
import com.welderia.smartcenter.data.db_entities.DBProgram
import com.welderia.smartcenter.data.db_entities.DBTV
import com.welderia.smartcenter.data.repos.AiringRepo
import com.welderia.smartcenter.data.repos.AppRepo
import com.welderia.smartcenter.domain.entities.Application
import com.welderia.smartcenter.hideSoftInput
import com.welderia.smartcenter.presentation.ChannelActivity
import com.welderia.smartcenter.presentation.MainActivity
import com.welderia.smartcenter.presentation.MirrorActivity
import com.welderia.smartcenter.presentation.NotificationListActivity
import com.welderia.smartcenter.presentation.ProgramActivity
import com.welderia.smartcenter.presentation.TVDetectActivity
import com.welderia.smartcenter.presentation.TVEstablisher
import com.welderia.smartcenter.presentation.adapters.CardRecyclerAdapter
import com.welderia.smartcenter.presentation.adapters.GridAdapterDashboard
import com.welderia.smartcenter.presentation.adapters.SearchResultAdapter
import com.welderia.smartcenter.presentation.adapters.SingleSelectionAdapter
import com.welderia.smartcenter.presentation.fragments.core.BaseFragment
import com.welderia.smartcenter.presentation.widgets.AlexaConnector
import com.welderia.smartcenter.showSoftInput
import com.welderia.smartcenter.utilities.OemDrawableHandler
import com.welderia.smartcenter.utilities.app.isDebugBuild
import com.welderia.smartcenter.utilities.extensions.show
import com.welderia.smartcenter.utilities.extensions.setVisible
import com.welderia.smartcenter.utilities.extensions.showDialog
import com.welderia.smartcenter.utilities.fbevents.SmartCenterEvents
import com.welderia.smartcenter.utilities.getTVInstance
import com.welderia.smartcenter.utilities.isAlexaEnabled
import com.welderia.smartcenter.utilities.isTVActive
import com.welderia.supertvcommunicator.BaseCommand
import com.welderia.supertvcommunicator.ResponsiveCommand
import com.welderia.supertvcommunicator.SetBrowserURLCommand
import com.welderia.supertvcommunicator.VSSuperTVCommunicator
import com.vv.monetizationsdk.interfaces.AdCampaign
import com.vv.monetizationsdk.interfaces.OnCampaignEventListener
import com.vv.monetizationsdk.util.RPSDK
import me.toptas.fancyshowcase.FancyShowCaseQueue
import me.toptas.fancyshowcase.FancyShowCaseView
import me.toptas.fancyshowcase.FocusShape
import me.toptas.fancyshowcase.listener.DismissListener
import me.toptas.fancyshowcase.listener.OnViewInflateListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import java.util.ArrayList
import java.util.Locale

/**
 * Implements CoroutineScope so that launch inside the fragment runs on the main thread under a
 * SupervisorJob; a failing child does not cancel the other children.
 */
class FragmentDashboard : BaseFragment(), CoroutineScope {
    /**
     * Created in onViewCreated only when a connected TV reports Alexa as enabled, so every use
     * goes through a safe call and does nothing otherwise.
     */
    private var alexaConnector: AlexaConnector? = null
    /**
     * Assigned in onViewCreated, so updateApps must not run before then or the lateinit access
     * throws.
     */
    private lateinit var appAdapter: GridAdapterDashboard
    /**
     * Assigned only in showOnboarding; mClickListener reads it, and that listener is attached only
     * to buttons inside the queued showcase views, so it is never used before assignment.
     */
    private lateinit var queue: FancyShowCaseQueue
    /**
     * The dashboard banner campaign; onResume and showSearchPopup destroy it before creating a new
     * campaign, and onDestroy releases it.
     */
    private var adCampaign: AdCampaign? = null
    /**
     * Latest guide from AiringRepo.guide, mapping each channel to its programs; the search popup
     * and openChannel read it, so they see whatever arrived most recently.
     */
    private var channelProgramsMap: Map<DBCH, List<DBProgram>> = mapOf()
    private var primetimeEvents: List<DBProgram> = listOf()
    private var recommendedEvents: List<DBProgram> = listOf()
    /**
     * True until the first list delivery after the view is created; that delivery scrolls to the
     * saved position, and later updates leave the scroll position alone.
     */
    private var primetimeScrollPending = true
    private var recommendedScrollPending = true

    /**
     * Lazy, so requireContext is called only on the first analytics event, when the fragment is
     * attached.
     */
    private val analytics by lazy {
        FirebaseAnalytics.getInstance(requireContext())
    }
    private var job: Job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    companion object {
        private const val TAG = "FragmentDashboard"
    }

    private var dismissListener = object : DismissListener {
        override fun onDismiss(id: String?) {
        }

        override fun onSkipped(id: String?) {
        }
    }
    /**
     * Hiding the current showcase makes the queue move on to its next view, so the same listener
     * serves the "continue" and "close" buttons.
     */
    private var mClickListener = View.OnClickListener {
        queue.current?.hide()
    }

    /**
     * Runs after onViewCreated, so the carousel adapters are already set; the casts to
     * CardRecyclerAdapter depend on that order.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view?.let { setupClickListeners(it) }
        // Null lists are ignored. A non-null list replaces primetimeEvents and is submitted to
        // whatever adapter the RecyclerView holds while the view still exists.
        AiringRepo.primetimeEvents.observe(viewLifecycleOwner, { primetimeProgramList ->
            primetimeProgramList?.let { newList ->
                primetimeEvents = newList
                getView()?.findViewById<RecyclerView>(R.id.primetime_rv)?.let {
                    (it.adapter as CardRecyclerAdapter).submitList(primetimeEvents)
                    // A saved position of -1 (no visible item when saved) or any exception thrown
                    // here is only printed; the pending flag is cleared either way, so restoring
                    // is tried at most once.
                    if (primetimeScrollPending) {
                        try {
                            it.scrollToPosition(
                                AiringRepo.primetimeEventsPosition
                            )
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                    primetimeScrollPending = false
                }
            }
        })
        // Only caches the guide; nothing redraws here, because the map is read lazily when a
        // search popup opens or a channel is chosen.
        AiringRepo.guide.observe(viewLifecycleOwner, {
            it?.let { newMap ->
                channelProgramsMap = newMap
            }
        })
        AiringRepo.recommendedEvents.observe(viewLifecycleOwner, { recommendedProgramList ->
            recommendedProgramList?.let { newList ->
                recommendedEvents = newList
                getView()?.findViewById<RecyclerView>(R.id.recommended_rv)?.let {
                    (it.adapter as CardRecyclerAdapter).submitList(recommendedEvents)
                    if (recommendedScrollPending) {
                        try {
                            it.scrollToPosition(
                                AiringRepo.recommendedEventsPosition
                            )
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                    recommendedScrollPending = false
                }
            }
        })
        // The apps grid refreshes whenever the most used apps list changes; updateApps posts the
        // redraw to the UI thread.
        AppRepo.mostlyUsedApps.observe(viewLifecycleOwner, {
            it?.let {
                updateApps(it)
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Locks the screen to portrait (sensor-flipped allowed). The cast requires the host to be
        // MainActivity and throws otherwise.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        (activity as MainActivity).setBottomNavVisibility(View.VISIBLE)
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    /**
     * Queues two showcase views: the header first, then the primetime carousel.
     * closeOnTouch(false) means only the button in each custom layout advances or ends the tour.
     */
    private fun showOnboarding() {
        val firstFocus = FancyShowCaseView.Builder(requireActivity())
            .focusOn(requireView().findViewById(R.id.dashboard_header))
            .focusShape(FocusShape.ROUNDED_RECTANGLE)
            .focusBorderColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
            .focusBorderSize(3)
            .enableTouchOnFocusedView(true)
            .customView(R.layout.onboarding_view, object : OnViewInflateListener {
                override fun onViewInflated(view: View) {
                    view.findViewById<View>(R.id.btn_onboarding_continue).setOnClickListener(mClickListener)
                }
            })
            .closeOnTouch(false)
            .build()

        val secondFocus = FancyShowCaseView.Builder(requireActivity())
            .focusOn(requireView().findViewById(R.id.primetime_rv))
            .focusShape(FocusShape.ROUNDED_RECTANGLE)
            .focusBorderColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
            .focusBorderSize(3)
            .customView(R.layout.onboarding_view2, object : OnViewInflateListener {
                override fun onViewInflated(view: View) {
                    view.findViewById<View>(R.id.btn_onboarding_close).setOnClickListener(mClickListener)
                }
            })
            .closeOnTouch(false)
            .dismissListener(dismissListener)
            .build()

        // The queue is assigned before show(), so the buttons' listener never reads an
        // uninitialized queue.
        queue = FancyShowCaseQueue()
            .add(firstFocus)
            .add(secondFocus)

        queue.show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Fills the TV name and connection indicators right away from the current state;
        // observeTvConnection keeps them updated afterwards.
        updateTvName(isTVActive())
        observeTvConnection()
        view.findViewById<View>(R.id.dash_amazon_layout)?.show()

        // Defaults to true when the key is missing, so onboarding appears on the first launch. The
        // !! throws if the fragment has no activity.
        val isFirstRun = activity?.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
            ?.getBoolean("isFirstRun", true)!!
        if (isFirstRun) {
            showOnboarding()

            // Stored as false right after the tour starts, even if the user leaves before
            // finishing it, so it is not shown again.
            activity?.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
                ?.edit()
                ?.putBoolean("isFirstRun", false)
                ?.apply()
        }
        (activity as MainActivity).setBottomNavVisibility(View.VISIBLE)

        // The main logo is replaced by the OEM bitmap only when the OEM brand name matches this
        // string, ignoring case.
        if ("welderia".equals(Brand.OEM.name, ignoreCase = true)) {
            OemDrawableHandler.MAINLOGO.liveData().observe(viewLifecycleOwner, {
                it?.let { bitmap ->
                    view.findViewById<ImageView>(R.id.imageView6).setImageBitmap(bitmap)
                }
            })
        }

        // The Alexa connector exists only when a TV object is present and it reports Alexa
        // enabled. Its button icon starts from the TV's amazon_registered value.
        if (VSSuperTVCommunicator.getInstance().tv != null) {
            val isAlexaEnabled = VSSuperTVCommunicator.getInstance().tv?.getAlexaEnabled()
            if (isAlexaEnabled!!) {
                alexaConnector = AlexaConnector(requireActivity())
                alexaConnector?.setAmazonLoginButton(
                    getView()?.findViewById(R.id.btn_login_with_amazon),
                    getView()?.findViewById(R.id.layout_amazon_alexa)
                )
                alexaConnector?.updateButtonIcon(VSSuperTVCommunicator.getInstance().tv.amazon_registered)
            }
        }
        val clickListener = object : GridAdapterDashboard.ItemClickListener {
            override fun onItemClick(v: View, position: Int, tileKind: Int) {
                // Tile kind 1 ("all apps") opens the applications tab instead of launching an
                // app. Both branches shrink the tile to 80% size and 50% alpha, then restore it
                // and act in the end action.
                if (tileKind == 1) {
                    val animator = v.animate()
                    animator.alpha(0.5f).scaleX(0.8f).scaleY(0.8f).withEndAction {
                        animator.alpha(1f).scaleX(1f).scaleY(1f)
                        (activity as MainActivity).openTab(R.id.navigation_applications)
                    }
                } else if (position in 0..6 && appAdapter.apps[position].url != "null" && appAdapter.apps[position].url != "") {
                    val animator = v.animate()
                    animator.alpha(0.5f).scaleX(0.8f).scaleY(0.8f).withEndAction {
                        animator.alpha(1f).scaleX(1f).scaleY(1f)
                        SmartCenterEvents.appsUsage(TheApp.applicationContext(), appAdapter.apps[position].name)

                        // Asks the TV to open the app's URL in its browser. Both responses are
                        // ignored, so a failed send gives the user no feedback.
                        val clickCommand: ResponsiveCommand = object : SetBrowserURLCommand(appAdapter.apps[position].url) {
                            override fun onResponseReady(status: String?) {}
                            override fun onFailure(statusCode: BaseCommand.StatusCode) {}
                        }
                        clickCommand.sendToTV(clickCommand)
                        analytics.logEvent("mostly_apps", null)
                    }
                }
            }
        }

        appAdapter = GridAdapterDashboard(clickListener)
        // Four columns; the apps grid shows what updateApps last set.
        view.findViewById<RecyclerView>(R.id.dash_gridview).layoutManager = GridLayoutManager(context, 4)
        view.findViewById<RecyclerView>(R.id.dash_gridview).adapter = appAdapter

        // Shows the cached list at once instead of waiting for the LiveData observer below to
        // deliver.
        AppRepo.mostlyUsedAppsList?.let { updateApps(it) }
        AppRepo.mostlyUsedApps.observe(viewLifecycleOwner, {
            it?.let {
                updateApps(it)
            }
        })

        // Both carousel adapters report the tapped position to analytics under "item_pos" before
        // opening the program's detail screen.
        val primetimeAdapter = CardRecyclerAdapter { pos, cardModel ->
            val bundle = Bundle()
            bundle.putInt("item_pos", pos)
            analytics.logEvent("prime_time", bundle)
            openProgram(cardModel)
        }
        val recommendedAdapter = CardRecyclerAdapter { pos, cardModel ->
            val bundle = Bundle()
            bundle.putInt("item_pos", pos)
            analytics.logEvent("recomended", bundle)
            openProgram(cardModel)
        }

        // Removing the item animator makes each submitList redraw the carousel without item change
        // animations.
        view.findViewById<RecyclerView>(R.id.primetime_rv).let {
            it.itemAnimator = null
        }
        view.findViewById<RecyclerView>(R.id.recommended_rv).let {
            it.itemAnimator = null
        }

        view.findViewById<RecyclerView>(R.id.primetime_rv).let {
            it.adapter = primetimeAdapter
        }
        view.findViewById<RecyclerView>(R.id.recommended_rv).let {
            it.adapter = recommendedAdapter
        }
        // Resets the pending flags for this new view, so the observers registered in
        // onActivityCreated restore the scroll position once more.
        primetimeScrollPending = true
        recommendedScrollPending = true

        // These observers restore the saved scroll position only on their own first delivery
        var primetimeFirstLoad = true
        var recommendedFirstLoad = true

        // Submits to the local adapter directly instead of casting the RecyclerView's adapter, and
        // uses the local first-load flag captured by this lambda.
        AiringRepo.primetimeEvents.observe(viewLifecycleOwner, { primetimeProgramList ->
            primetimeProgramList?.let { newList ->
                primetimeEvents = newList
                getView()?.findViewById<RecyclerView>(R.id.primetime_rv)?.let {
                    primetimeAdapter.submitList(primetimeEvents)
                    if (primetimeFirstLoad) {
                        try {
                            it.scrollToPosition(
                                AiringRepo.primetimeEventsPosition
                            )
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                    primetimeFirstLoad = false
                }
            }
        })
        AiringRepo.guide.observe(viewLifecycleOwner, {
            it?.let { newMap ->
                channelProgramsMap = newMap
            }
        })
        AiringRepo.recommendedEvents.observe(viewLifecycleOwner, { recommendedProgramList ->
            recommendedProgramList?.let { newList ->
                recommendedEvents = newList
                getView()?.findViewById<RecyclerView>(R.id.recommended_rv)?.let {
                    recommendedAdapter.submitList(recommendedEvents)
                    if (recommendedFirstLoad) {
                        try {
                            it.scrollToPosition(
                                AiringRepo.recommendedEventsPosition
                            )
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                    recommendedFirstLoad = false
                }
            }
        })
        // The login button is optional in the layout; when present, a tap goes to connectAlexa,
        // which checks the TV and Alexa state before logging in.
        view.findViewById<Button>(R.id.btn_login_with_amazon)?.setOnClickListener {
            connectAlexa()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the banner campaign with the activity it was created for; the connector
        // reference is dropped so no later callback reaches it.
        adCampaign?.destroy(activity)
        alexaConnector = null
    }

    override fun onPause() {
        super.onPause()
        // Saves the carousel positions so the next view creation can restore them; this needs the
        // view to exist, and during onPause it still does.
        saveScrollPositions()
        // 0 here and 1 in onResume mark whether the connector may show its popup while the
        // fragment is in the background.
        alexaConnector?.checkPopupWindow = 0
        alexaConnector?.resetPopupWindow()
    }

    override fun onResume() {
        super.onResume()
        // Registers a connection observer again on each resume, all tied to the view's lifecycle.
        observeTvConnection()
        alexaConnector?.checkPopupWindow = 1
        alexaConnector?.requestContext?.onResume()

        // The banner is rebuilt on every resume: old ad views are removed and the previous
        // campaign destroyed before a new one is requested.
        val bannerLayout = requireView().findViewById<LinearLayout>(R.id.dash_banner_layout)
        bannerLayout.removeAllViews()
        adCampaign?.destroy(activity)
        adCampaign = RPSDK.initCampaignWithType(activity, "3", "2", object :
            OnCampaignEventListener {
            override fun onLoaded(id: String?, type: Int) {
            }

            override fun onFailed(errorCode: Int) {
                if (isDebugBuild(this)) {
                    Log.d(TAG, "onFailed: ")
                }
            }

            // Ads can arrive asynchronously, so the layout is looked up again here and the view is
            // added only if the fragment still has a view.
            override fun onLoaded(id: String?, type: Int, adView: View?) {
                // Nothing is added once the view is gone (the ad arrived after the user left).
                getView()?.findViewById<LinearLayout>(R.id.dash_banner_layout)?.apply {
                    visibility = View.VISIBLE
                    addView(adView)
                }
            }

            override fun onShown(id: String?, type: Int) {
            }

            override fun onClicked() {
            }

            override fun onRewarded(id: String?, type: Int) {
            }
        })
    }

    /**
     * The disconnected flag shows when not connected, and the mirror button fades to 20% opacity
     * to signal it cannot be used.
     */
    private fun updateDisconnectedFlag(connected: Boolean) {
        val flag = requireView().findViewById<ImageView>(R.id.disconnected_flag)
        flag.setVisible(!connected)

        requireView().findViewById<ImageButton>(R.id.mirror)?.alpha = if (connected) 1.0f else 0.2f
    }

    /**
     * Chooses one of three states: no stored TV shows the no_tv text and the flag; a stored but
     * inactive TV shows its upper-cased name and always the flag; an active TV shows its name and
     * the flag only when connected is false. For example, an active TV with connected=false shows
     * the name, shows the flag and dims the mirror button to 0.2.
     */
    private fun updateTvName(connected: Boolean) {
        val tv = getTVInstance()
        when {
            tv == null -> {
                requireView().findViewById<Button>(R.id.tv_selection).text = getString(R.string.no_tv)
                alexaConnector?.tvName = ""
                updateDisconnectedFlag(false)
            }
            !isTVActive() -> {
                val tvName = tv.displayName.toUpperCase(Locale.getDefault())
                requireView().findViewById<Button>(R.id.tv_selection).text = tvName
                alexaConnector?.tvName = tvName
                updateDisconnectedFlag(false)

            }
            isTVActive() -> {
                val tvName = tv.displayName.toUpperCase(Locale.getDefault())
                requireView().findViewById<Button>(R.id.tv_selection).text = tvName
                alexaConnector?.tvName = tvName
                updateDisconnectedFlag(connected)
            }
        }
    }

    /**
     * The list is swapped at once, but the redraw is posted to the UI thread and skipped when the
     * fragment has no activity.
     */
    private fun updateApps(list: ArrayList<Application>) {
        appAdapter.apps = list
        activity?.runOnUiThread {
            appAdapter.notifyDataSetChanged()
        }
    }

    private fun setupClickListeners(view: View) {
        view.findViewById<ImageButton>(R.id.bell).setOnClickListener {
            startActivity(
                Intent(
                    activity,
                    NotificationListActivity::class.java
                )
            )
        }
        // Mirroring opens only while a TV is active; otherwise the no-connection dialog is shown.
        view.findViewById<ImageButton>(R.id.mirror).setOnClickListener {
            if (isTVActive()) {
                startActivity(
                    Intent(
                        activity,
                        MirrorActivity::class.java
                    )
                )
            } else {
                showDialog(childFragmentManager, State.NO_CONNECTION)
            }
        }
        view.findViewById<ImageButton>(R.id.power_of_dashboard).setOnClickListener {
            powerOffWindow()
        }
        view.findViewById<TextView>(R.id.dash_search_bar).setOnClickListener {
            showSearchPopup()
        }
        view.findViewById<Button>(R.id.tv_selection).setOnClickListener {
            loadTvList()
        }
    }

    /**
     * Updates only while a view exists, because updateTvName uses requireView and would throw
     * without one.
     */
    private fun observeTvConnection() {
        TVEstablisher.tvConnectionStatus.observe(viewLifecycleOwner, { isConnected ->
            view?.let { _ ->
                updateTvName(isConnected)
            }
        })
    }

    /**
     * Reads every stored TV on IO, collecting their names and the MAC address of the active one;
     * if several are active, the last one read wins. With no TVs stored it opens TV detection
     * instead of an empty dropdown.
     */
    private fun loadTvList() {
        launch {
            val itemArray = arrayListOf<String>()
            var currentTvId = ""
            // itemArray and currentTvId are written on the IO thread and read only after
            // withContext returns, so the reads see the finished values.
            val tvList = withContext(Dispatchers.IO) {
                val tvs = AppDatabase.getDBInstance().tvDao().getAllTVs()
                tvs.forEach {
                    itemArray.add(it.friendlyName)
                    if (it.isActive) {
                        currentTvId = it.mac_address
                    }
                }
                tvs
            }
            if (itemArray.isEmpty()) {
                openTvDetect()
            } else {
                if (tvList.isNotEmpty()) {
                    selectTv(itemArray, tvList, currentTvId)
                }
            }
        }
    }

    /**
     * Shows the TV list as a focusable, full-width dropdown under the selection menu. It returns
     * early when the activity is finishing or the anchor view is missing, because the popup needs
     * both to attach.
     */
    private fun showTvDropdown(itemArray: ArrayList<String>, tvList: List<DBTV>, currentTvIndex: Int) {
        val activity = activity ?: return
        if (activity.isFinishing || view?.findViewById<ConstraintLayout>(R.id.tv_select_drop_menu) == null) {
            return
        }
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val parentView = inflater.inflate(R.layout.tv_list, null)
        val popupWindow: PopupWindow
        popupWindow =
            PopupWindow(parentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popupWindow.elevation = 5.0f
        val tvListView = parentView.findViewById<ListView>(R.id.tv_list_view)
        // Highlights the row at currentTvIndex; picking a row only dismisses the popup here.
        tvListView.adapter = SingleSelectionAdapter(
            context = activity,
            tvNames = itemArray,
            index = currentTvIndex,
            onTVSelectListener = { popupWindow.dismiss() }
        )
        // The add button closes the dropdown and starts TV detection.
        parentView?.findViewById<Button>(R.id.tv_add_button)?.setOnClickListener {
            popupWindow.dismiss()
            openTvDetect()
        }
        popupWindow.showAsDropDown(view?.findViewById<ConstraintLayout>(R.id.tv_select_drop_menu))
        // From Android M on, the content view sits inside a wrapper view that holds the popup
        // window's layout params, so the dim settings go on that parent; on older versions the
        // content view holds them.
        val container = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.contentView.parent as View
        } else {
            popupWindow.contentView
        }
        val windowManager = requireContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val p = container.layoutParams as WindowManager.LayoutParams
        // Sets the flags to FLAG_DIM_BEHIND and dims everything behind the popup to 70%;
        // updateViewLayout and update apply the change to the window already shown.
        p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        p.dimAmount = 0.7f

        windowManager.updateViewLayout(container, p)
        popupWindow.update()
    }

    /**
     * Finds the active TV's index by MAC address; itemArray and tvList come from the same loop, so
     * the index matches its name. With no match the index is -1.
     */
    private fun selectTv(itemArray: ArrayList<String>, tvList: List<DBTV>, currentTvId: String) {
        val currentTvIndex = tvList.indexOfFirst { it.mac_address == currentTvId }
        showTvDropdown(itemArray, tvList, currentTvIndex)
    }

    /**
     * Returns true when a dialog was shown instead of logging in (no active TV, or Alexa disabled;
     * both show ALEXA_NOT_ENABLED) and false once the Amazon login flow has started. The click
     * listener ignores the result.
     */
    private fun connectAlexa(): Boolean {
        if (!isTVActive()) {
            showDialog(childFragmentManager, State.ALEXA_NOT_ENABLED)
        } else if (!isAlexaEnabled()) {
            showDialog(childFragmentManager, State.ALEXA_NOT_ENABLED)
        } else {
            analytics.setCurrentScreen(activity!!, "AmazonPage", "AmazonPage")
            alexaConnector?.onLoginWithAmazon()
            alexaConnector?.setAmazonLoginButton(
                getView()?.findViewById(R.id.btn_login_with_amazon),
                getView()?.findViewById(R.id.layout_amazon_alexa)
            )
            if (VSSuperTVCommunicator.getInstance().tv != null) {

                // Copies the TV's amazon_registered value into its app value "AlexaRegistered"
                // before the connector refreshes its status and icon.
                VSSuperTVCommunicator.getInstance().tv.setAppValue("AlexaRegistered", VSSuperTVCommunicator.getInstance().tv.amazon_registered)
            }
            alexaConnector?.updateRegisteredStatus()
            alexaConnector?.updateButtonIcon(VSSuperTVCommunicator.getInstance().tv.amazon_registered)
            return false
        }
        return true
    }

    /**
     * The channel's programs are handed over through AiringRepo.temp_programList_hack, not the
     * intent; it is null when the channel is not in the latest guide. The keyboard is hidden first
     * because this is also reached from the search popup.
     */
    private fun openChannel(channel: DBCH) {
        AiringRepo.temp_programList_hack = channelProgramsMap[channel]
        activity?.hideSoftInput()
        val i = Intent(activity, ChannelActivity::class.java).apply { putExtra("channel_activity_programs", channel) }
        startActivity(i)
    }

    /**
     * Passes the program in the intent extra "program_activity_programs" and hides any keyboard
     * left open by the search popup.
     */
    private fun openProgram(pressedProgram: DBProgram) {
        activity?.hideSoftInput()
        val i = Intent(activity, ProgramActivity::class.java).apply { putExtra("program_activity_programs", pressedProgram) }
        this@FragmentDashboard.startActivity(i)
    }

    /**
     * Shows a full-screen popup where sliding the power control sends BUTTON_POWER to the TV and
     * closes the popup; the cross closes it without sending anything.
     */
    private fun powerOffWindow() {
        val activity = activity ?: return
        if (activity.isFinishing) return

        val popupView: ViewGroup
        val window: PopupWindow
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        popupView = inflater.inflate(R.layout.window_power_off, null) as ViewGroup
        // The logo observer is removed when this popup is dismissed.
        val logoOwner = viewLifecycleOwner
        // The logo observer is bound to the view's lifecycle, so it stops with the view even if
        // the popup is never dismissed.
        if ("welderia".equals(Brand.OEM.name, ignoreCase = true)) {
            OemDrawableHandler.ONOFFLOGO.liveData().observe(logoOwner, {
                it?.let { bitmap ->
                    popupView.findViewById<ImageView?>(R.id.power_off_logo)?.setImageBitmap(bitmap)
                }
            })
        }
        window = PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        window.elevation = 5.0f
        // removeObservers drops every observer that this owner has on the ONOFFLOGO data, not only
        // the one added above.
        window.setOnDismissListener { OemDrawableHandler.ONOFFLOGO.liveData().removeObservers(logoOwner) }

        val logo = popupView.findViewById<TextView>(R.id.logo_model_info)
        if (VSSuperTVCommunicator.getInstance().tv != null) {
            // Shows the TV's upper-cased display name, or "-" when no TV object exists.
            logo.text = VSSuperTVCommunicator.getInstance().tv?.displayName?.toUpperCase(Locale.getDefault())
        } else
            logo.text = "-"

        // Resets the slider before opening so it always starts in its unslid position.
        popupView.findViewById<SlideToActView>(R.id.slide_power)?.resetSlider()

        popupView.findViewById<SlideToActView>(R.id.slide_power)?.onSlideCompleteListener =
            object : SlideToActView.OnSlideCompleteListener {
                override fun onSlideComplete(view: SlideToActView) {
                    sendRemoteCommand("BUTTON_POWER")
                    window.dismiss()
                }
            }

        popupView.findViewById<LinearLayout>(R.id.cross_layout_language)?.setOnClickListener {
            window.dismiss()
        }
        // Placed at the bottom of the screen; the anchor is a new ConstraintLayout built from the
        // activity, used only as the parent argument.
        window.showAtLocation(ConstraintLayout(activity), Gravity.BOTTOM, 0, 0)
    }

    private fun openTvDetect() {
        activity?.let {
            if (!it.isFinishing)
                // Launches detection with request code 2, and only while the activity is not
                // finishing.
                startActivityForResult(Intent(it, TVDetectActivity::class.java), 2)
        }
    }

    /**
     * Stores the index of the first visible card of each carousel; an empty carousel stores -1.
     * Both RecyclerViews must use a LinearLayoutManager or the casts throw.
     */
    private fun saveScrollPositions() {
        val primetimeLayoutManager: LinearLayoutManager =
            requireView().findViewById<RecyclerView>(R.id.primetime_rv).layoutManager as LinearLayoutManager

        AiringRepo.primetimeEventsPosition = primetimeLayoutManager.findFirstVisibleItemPosition()

        val recommendedLayoutManager: LinearLayoutManager =
            requireView().findViewById<RecyclerView>(R.id.recommended_rv).layoutManager as LinearLayoutManager

        AiringRepo.recommendedEventsPosition = recommendedLayoutManager.findFirstVisibleItemPosition()
    }

    /**
     * Sends a key command named arg (used as both command values) when a TV object exists, and
     * logs the response status under the tag "remote"; failures are ignored.
     */
    fun sendRemoteCommand(arg: String){
        if (VSSuperTVCommunicator.getInstance().tv != null) {
            val value: BaseCommand = object : BaseCommand(arg, arg) {
                override fun onFailure(statusCode: BaseCommand.StatusCode?) {
                }

                override fun onResponseReady(status: String?) {
                    Log.i("remote", "Response Status: $status")
                }
            }
            value.sendToTV(value)
        }
        if (arg.equals("BUTTON_POWER"))
            CoroutineScope(Dispatchers.IO).launch {
            }

    }

    /**
     * Opens a full-screen search over the guide's programs and gives the search bar focus with the
     * keyboard shown.
     */
    private fun showSearchPopup(

    ) {
        val activity = activity ?: return
        val popupView: View
        val popupWindow: PopupWindow

        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        popupView = inflater.inflate(R.layout.application_search, null)

        popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            true
        )
        popupWindow.elevation = 5.0f
        popupView.findViewById<EditText>(R.id.search_bar).requestFocus()
        activity.showSoftInput()
        val searchHeader = popupView.findViewById<TextView>(R.id.search_result_header)

        searchHeader.text = getString(R.string.programs)
        val searchBar = popupView.findViewById<EditText>(R.id.search_bar)
        searchBar.hint = getString(R.string.search_on_programs)

        val backButton = popupView.findViewById<ImageButton>(R.id.close)
        backButton.setOnClickListener { popupWindow.dismiss() }

        // Flattens a snapshot of the guide into channel and program pairs, so guide updates after
        // opening do not reach this popup. For example {A:[p1,p2], B:[p3]} becomes
        // [(A,p1),(A,p2),(B,p3)].
        val programs: List<Pair<DBCH, DBProgram>> = channelProgramsMap.flatMap { (channel, programs) -> programs.map { channel to it } }

        // The list the adapter renders; the text watcher fills it in place and then notifies the
        // adapter.
        val items = arrayListOf<Any>()
        val fireBaseAnalytics = FirebaseAnalytics
            .getInstance(activity)

        val adapter = SearchResultAdapter(
            activity,
            items,
            {},
            selectorFunction = { searchCardModel ->
                if (searchCardModel is DBCH) {
                    openChannel(searchCardModel)
                    SmartCenterEvents.openBySearch(TheApp.applicationContext(),
                        searchCardModel.gn_id, "Dashboard")
                } else {
                    if (searchCardModel is DBProgram) {
                        openProgram(searchCardModel)
                        SmartCenterEvents.openBySearch(TheApp.applicationContext(),
                            searchCardModel.gn_id, "Dashboard")
                    }
                }
            })

        popupView?.let { view ->
            view.findViewById<EditText>(R.id.search_bar)?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                // Trims the query and clears the results, then keeps programs whose title contains
                // the query ignoring case. For example "news" matches "Evening NEWS". A blank
                // query or a null title adds nothing, so only a non-empty query shows results.
                override fun afterTextChanged(s: Editable?) {
                    val query = s?.toString()?.trim().orEmpty()
                    items.clear()
                    if (query.isNotEmpty()) {
                        programs.filter { (_, program) -> program.TITLE?.contains(query, ignoreCase = true) == true }
                            .forEach { (_, program) -> items.add(program) }
                    }
                    adapter.notifyDataSetChanged()
                }
            })
        }


        val itemDecorator = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        // The !! requires the divider drawable to exist; without it this throws before the popup
        // is shown.
        itemDecorator.setDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.divider)!!)
        popupView.findViewById<RecyclerView>(R.id.rv_search_results).addItemDecoration(itemDecorator)

        popupView.findViewById<RecyclerView>(R.id.rv_search_results)?.adapter = adapter
        val orientation = activity.resources.configuration.orientation
        // Results use one column in portrait and two in any other orientation.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            popupView.findViewById<RecyclerView>(R.id.rv_search_results).layoutManager = GridLayoutManager(activity, 1, RecyclerView.VERTICAL, false)

        } else {
            popupView.findViewById<RecyclerView>(R.id.rv_search_results).layoutManager = GridLayoutManager(activity, 2, RecyclerView.VERTICAL, false)
        }

        if (isDebugBuild(this)) {
            Log.d(TAG, "banner init")
        }

        val bannerLayout = popupView.findViewById<LinearLayout>(R.id.search_banner)
        bannerLayout.removeAllViews()
        // This destroys the dashboard banner campaign held in adCampaign; onResume creates it
        // again.
        adCampaign?.destroy(activity)
        var adCampaignSmallBanner: AdCampaign? = RPSDK.initCampaignWithType(activity, "3", "3", object :
            OnCampaignEventListener {
            override fun onLoaded(id: String?, type: Int) {
            }

            override fun onFailed(errorCode: Int) {
            }

            // Adds the small banner to the popup's own layout, looked up again in case the ad
            // arrives late.
            override fun onLoaded(id: String?, type: Int, adView: View?) {
                popupView.findViewById<LinearLayout>(R.id.search_banner)?.apply {
                    visibility = View.VISIBLE
                    addView(adView)
                }
            }

            override fun onShown(id: String?, type: Int) {
            }

            override fun onClicked() {
            }

            override fun onRewarded(id: String?, type: Int) {
            }
        })

        // The small banner campaign belongs to this popup and is destroyed when the popup closes.
        popupWindow.setOnDismissListener { adCampaignSmallBanner?.destroy(activity) }

        // Centred on the fragment's container view, which must exist in the layout.
        popupWindow.showAtLocation(requireView().findViewById<View>(R.id.container), Gravity.CENTER, 0, 0)
    }
}
