/*
 * Shows a grid of Application entries and turns a tap on a tile or a search result into a command
 * sent to the TV. Lists reach the grid by two routes, both through updateApps: the cached
 * AppRepo.allAppsList when the view is created, and the AppRepo.allApps LiveData after that.
 * updateApps stores each list in apps, which the search popup filters by name. appAdapter is
 * created in onViewCreated, and the observer is registered later in onActivityCreated, so
 * updateApps never runs before the adapter exists. An ad banner is requested on every resume, and
 * the previous campaign is destroyed before a new one is stored.
 */
package com.welderia.smartcenter.presentation.fragments

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.welderia.smartcenter.R
import com.welderia.smartcenter.State
import com.welderia.smartcenter.TheApp
import com.welderia.smartcenter.data.repos.AppRepo
import com.welderia.smartcenter.domain.entities.Application
import com.welderia.smartcenter.presentation.MainActivity
import com.welderia.smartcenter.presentation.MirrorActivity
import com.welderia.smartcenter.presentation.NotificationListActivity
import com.welderia.smartcenter.presentation.adapters.AppGridAdapter
import com.welderia.smartcenter.presentation.adapters.SearchResultAdapter
import com.welderia.smartcenter.utilities.extensions.showDialog
import com.welderia.smartcenter.utilities.app.isDebugBuild
import com.welderia.smartcenter.utilities.isTVActive
import com.welderia.smartcenter.utilities.fbevents.SmartCenterEvents
import com.welderia.supertvcommunicator.ResponsiveCommand
import com.vv.monetizationsdk.interfaces.AdCampaign
import com.vv.monetizationsdk.interfaces.OnCampaignEventListener
import com.vv.monetizationsdk.util.RPSDK
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import java.util.ArrayList

class FragmentApplications() : Fragment() {
    lateinit var appAdapter: AppGridAdapter
    /**
     * This is the campaign whose banner sits in adLayout. It stays null until the first onResume.
     */
    private var adCampaign: AdCampaign? = null
    val TAG = "FragmentApplications"
    /**
     * This holds the last non-empty list given to updateApps. The search popup reads it, so search
     * only finds entries that have already been delivered.
     */
    var apps: ArrayList<Application> = arrayListOf()

    private fun updateApps(newApps: ArrayList<Application>) {
        // An empty list is ignored, so the grid is never cleared. A list equal to the one the
        // adapter shows skips the redraw; a new adapter (a recreated view) still gets the list.
        if (newApps.isNotEmpty() && appAdapter.apps != newApps) {
            apps = newApps
            appAdapter.setApps(apps)
            // The redraw is posted through runOnUiThread. If no activity is attached, the adapter
            // still gets the list but is not notified.
            lifecycleActivity?.runOnUiThread { appAdapter.notifyDataSetChanged() }
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The observer is bound to viewLifecycleOwner, so it stops when the view is destroyed. A
        // null emission is skipped before it reaches updateApps.
        AppRepo.allApps.observe(
            viewLifecycleOwner,
            { list -> list?.let { if (isDebugBuild()) Log.d(TAG, "${list.size}"); updateApps(it) } })

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sensor portrait lets the screen follow the device between normal and reverse portrait,
        // but never landscape.
        lifecycleActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        (lifecycleActivity as MainActivity).setBottomNavVisibility(View.VISIBLE)
        // Views inflated after this call get the Roboto regular font by default, unless their
        // fontPath attribute names a different one.
        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                            .setDefaultFontPath("fonts/Roboto-RobotoRegular.ttf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()
                    )
                )
                .build()
        )

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_applications, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Releases the last campaign when the fragment itself is destroyed, not just paused.
        adCampaign?.destroy(lifecycleActivity)
    }

    override fun onResume() {
        super.onResume()
        val view: LinearLayout = requireView().findViewById(R.id.adLayout)
        // The old banner view is cleared and its campaign destroyed before a new request is made.
        // Without this, banners from earlier resumes would pile up in adLayout.
        view.removeAllViews()
        adCampaign?.destroy(lifecycleActivity)
        // Only the onLoaded overload that carries a view shows anything: it adds the banner and
        // makes adLayout visible. The other callbacks just log or do nothing.
        adCampaign = RPSDK.initCampaignWithType(lifecycleActivity, "3", "3", object : OnCampaignEventListener {
            override fun onLoaded(id: String?, type: Int, view: View?) {
                if (isDebugBuild()) Log.d(TAG, "onLoaded: ")
                // The view may be gone by the time the ad arrives; the banner is then dropped.
                val llayout : LinearLayout = getView()?.findViewById(R.id.adLayout) ?: return
                llayout.visibility = View.VISIBLE
                llayout.addView(view)
            }
            override fun onFailed(errorCode: Int) {
                if (isDebugBuild()) Log.d(TAG, "onFailed: ${errorCode}")
            }
            override fun onRewarded(id: String?, type: Int) {

            }
            override fun onClicked() {

            }
            override fun onLoaded(id: String?, type: Int) {
            }
            override fun onShown(id: String?, type: Int) {

            }
        })

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! throws if no activity is attached. A new adapter is made for every view,
        // replacing any earlier one.
        appAdapter = AppGridAdapter(lifecycleActivity!!)
        requireView().findViewById<GridView>(R.id.apps_gridview)
            .setAdapter(appAdapter)
        requireView().findViewById<ImageButton>(R.id.bell)
            .setOnClickListener(View.OnClickListener {
                startActivity(
                    Intent(
                        lifecycleActivity,
                        NotificationListActivity::class.java
                    )
                )
            })
        requireView().findViewById<ImageButton>(R.id.mirror)
            .setOnClickListener(View.OnClickListener {
                // Mirroring opens only while isTVActive is true. Otherwise a NO_CONNECTION dialog
                // is shown through the child fragment manager.
                if (isTVActive()) {
                    startActivity(Intent(lifecycleActivity, MirrorActivity::class.java))
                } else {
                    showDialog(childFragmentManager, State.NO_CONNECTION)
                }
            })

        // The tile fades to 0.5 and shrinks to 0.8 over 50 ms. Only when that ends does it spring
        // back, send the entry's url and log usage. The position is looked up in appAdapter.apps
        // at that moment.
        requireView().findViewById<GridView>(R.id.apps_gridview)
            .setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
                view.animate().alpha(0.5f).scaleX(0.8f).scaleY(0.8f).setDuration(50)
                    .withEndAction(Runnable {
                        view.animate().alpha(1f).scaleX(1f).scaleY(1f)
                        sendTheComand(appAdapter.apps[position].url)
                        SmartCenterEvents.appsUsage(TheApp.applicationContext(), appAdapter.apps[position].name)
                    })
            })

        requireView().findViewById<TextView>(R.id.app_search_bar).setOnClickListener { showSearchPopup() }
        // Fills the grid at once from the cached list, if there is one, instead of waiting for the
        // LiveData.
        AppRepo.allAppsList?.let { updateApps(it) }
        // The mirror button is dimmed to 0.2 alpha when no TV is active. This check runs only when
        // the view is created.
        if (isTVActive()) {
            requireView().findViewById<ImageButton>(R.id.mirror)?.alpha = 1f
        } else {
            requireView().findViewById<ImageButton>(R.id.mirror)?.alpha = 0.2f
        }

    }

    fun sendTheComand(command: String) {
        // The command string is an Application's url from the grid, or the value the search result
        // adapter passes back.
        val value: ResponsiveCommand = object : ResponsiveCommand(command) {}
        value.sendToTV(value)
    }

    /**
     * Builds a new popup on every call, with a search bar and a result list. On each text change,
     * searchResultList is refilled from apps by a case-insensitive match on name; for example, the
     * query "TUB" matches a name "YouTube". Selecting a result sends its value to the TV but
     * leaves the popup open until close is pressed.
     */
    fun showSearchPopup() {
        val activity = lifecycleActivity as MainActivity
        val inflater = activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView: View = inflater.inflate(R.layout.application_search, null)
        // Focusable is true so the search bar inside the popup can take keyboard input.
        val mPopupWindow = PopupWindow(
            customView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, true
        )
        // PopupWindow elevation only exists from API 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPopupWindow.elevation = 5.0f
        }
        // If the fragment has no context, the cast of the null result throws.
        val imm = context?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        customView.findViewById<EditText>(R.id.search_bar)?.requestFocus()
        // The keyboard is shown right away so typing can start without tapping the bar.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS)
        customView.findViewById<ImageButton>(R.id.close).setOnClickListener(DismissPopupClickListener(mPopupWindow))

        val searchResultList = ArrayList<Application>()
        // The first callback logs the selection both as app usage and as an open from search,
        // sends it to the TV and hides the keyboard. The second callback does nothing.
        val searchResultAdapter = SearchResultAdapter(
            activity,
            searchResultList,
            { selected ->
                SmartCenterEvents.appsUsage(TheApp.applicationContext(), selected)
                SmartCenterEvents.openBySearch(TheApp.applicationContext(), selected, "Applications")
                sendTheComand(selected)
                imm.hideSoftInputFromWindow(customView.findViewById<EditText>(R.id.search_bar).windowToken, 0)
            },
            {  }
        )

        customView.findViewById<EditText>(R.id.search_bar)?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(charSeq: Editable?) {
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSeq: CharSequence?, start: Int, before: Int, count: Int) {
                // The list is rebuilt from scratch on each change, and a null charSeq leaves it
                // empty. The adapter also gets the query text, with null passed as an empty
                // string.
                searchResultList.clear()
                charSeq?.let { s ->
                    searchResultList.addAll(apps.filter { app -> app.name.contains(s, true) })
                }
                searchResultAdapter.setSearchString(charSeq?.toString() ?: "")
                searchResultAdapter.notifyDataSetChanged()
            }
        })

        val dividerItemDecoration =
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        val dividerDrawable = AppCompatResources.getDrawable(requireContext(), R.drawable.divider)
        // The !! throws if the divider drawable cannot be loaded.
        dividerItemDecoration.setDrawable(dividerDrawable!!)
        customView.findViewById<RecyclerView>(R.id.rv_search_results)
            .addItemDecoration(dividerItemDecoration)
        customView.findViewById<RecyclerView>(R.id.rv_search_results).adapter =
            searchResultAdapter

        // The container view only gives the popup a window to attach to. With MATCH_PARENT size,
        // CENTER gravity and zero offsets, the popup covers that window.
        mPopupWindow.showAtLocation(
            requireView().findViewById<ConstraintLayout>(R.id.container),
            Gravity.CENTER,
            0,
            0
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
