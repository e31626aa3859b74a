/*
 * Shows a TV remote control whose layout is chosen from a spinner with four modes, each mode being
 * a ViewPager adapter of button pages. Pages report themselves through the adapter's first
 * callback into currentPage and send key names through the second callback into sendRemoteCommand,
 * which forwards them to the connected TV. The power button opens an overlay: disableButtons
 * stores the visible page's button container in pageGroup and disables its buttons, and either
 * sliding to confirm or tapping the transparent layout calls enableButtons to undo it. Only the
 * slide sends the power key, which also attempts Wake-on-LAN on the last known TV. The selected
 * mode index is saved to MainActivity in onPause and restored when the view is created again.
 */
package com.welderia.smartcenter.presentation.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.google.firebase.analytics.FirebaseAnalytics
import com.ncorti.slidetoact.SlideToActView
import com.welderia.smartcenter.Brand
import com.welderia.smartcenter.R
import com.welderia.smartcenter.presentation.KeyboardActivity
import com.welderia.smartcenter.presentation.MainActivity
import com.welderia.smartcenter.presentation.MicrophoneActivity
import com.welderia.smartcenter.presentation.TVEstablisher
import com.welderia.smartcenter.presentation.adapters.RemoteAdvancedAdapter
import com.welderia.smartcenter.presentation.adapters.RemoteAppAdapter
import com.welderia.smartcenter.presentation.adapters.RemoteBrowserAdapter
import com.welderia.smartcenter.presentation.adapters.RemoteSimpAdapter
import com.welderia.smartcenter.utilities.OemDrawableHandler
import com.welderia.smartcenter.utilities.fbevents.SmartCenterEvents
import com.welderia.supertvcommunicator.BaseCommand
import com.welderia.supertvcommunicator.RemoteCommand
import com.welderia.supertvcommunicator.VSSuperTVCommunicator
import com.welderia.supertvcommunicator.WOLCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Keeps three pieces of state that tie the spinner, the pager and the power overlay together:
 * pageNumber picks the id set to toggle, currentPage picks the page type within that set, and
 * pageGroup holds the container whose buttons were disabled. Every cast of lifecycleActivity to
 * MainActivity throws ClassCastException if the fragment is hosted by any other activity.
 */
class FragmentRemote : Fragment() {
    /**
     * Mode index: 0 simple, 1 app, 2 advanced, 3 browser. Only spinnerListener assigns it, after
     * it installs the matching adapter. enableButtons and disableButtons read it to choose which
     * ids to toggle, and onPause copies it into MainActivity.
     */
    private var pageNumber: Int = 0
    /**
     * The page fragment most recently passed to setCurrentFragment by the active adapter's first
     * callback. disableButtons checks its runtime type before touching any button, so it must
     * match the mode in pageNumber for the overlay to disable anything.
     */
    var currentPage: Fragment? = null
    /**
     * The button container taken from currentPage when the power overlay opens. enableButtons
     * reuses it to re-enable the same buttons when the overlay is dismissed.
     */
    var pageGroup: ViewGroup? = null

    /**
     * A factory with no arguments. The fragment reads no arguments bundle, so its starting mode
     * comes from MainActivity and its TV from the communicator singleton.
     */
    companion object {
        fun newInstance(): FragmentRemote = FragmentRemote()
    }

    /**
     * Locks the activity to sensor portrait and shows the bottom navigation every time the view is
     * created, before the layout is inflated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        lifecycleActivity?.requestedOrientation = (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
        (lifecycleActivity as MainActivity).setBottomNavVisibility(View.VISIBLE)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_remote, container, false)
    }

    /**
     * Saves the current mode so the next onViewCreated, at the setSelection call, can reopen the
     * remote in the same mode after the fragment is paused and its view rebuilt.
     */
    override fun onPause() {
        super.onPause()
        (lifecycleActivity as MainActivity).setRemoteSpinnerValue(pageNumber)

    }

    /**
     * The setup order matters. The pager first gets a simple-mode adapter, then the spinner
     * selection is restored from MainActivity, which goes through spinnerListener and replaces
     * that adapter with the adapter of the saved mode. After that, the power overlay, the overlay
     * dismissal and the microphone and keyboard buttons are wired.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The logo bitmap is loaded only when the OEM enum name is "welderia", ignoring case. The
        // observer is bound to the view lifecycle, so it stops once the view is destroyed.
        if ("welderia".equals(Brand.OEM.name, true)) {
            // bitmap?.let skips null emissions, so the logo ImageView keeps whatever image the
            // layout gave it until a real bitmap arrives.
            OemDrawableHandler.ONOFFLOGO.liveData().observe(this.viewLifecycleOwner, Observer { bitmap ->
                bitmap?.let { requireView().findViewById<ImageView>(R.id.logo_welderia).setImageBitmap(bitmap) }
            })
        }

        // The spinner entries come from remote_header_array, and spinnerListener indexes the same
        // array by position. The array's order must therefore match the when branches 0 to 3, or
        // the title and the installed adapter disagree.
        ArrayAdapter.createFromResource(requireContext(), R.array.remote_header_array, android.R.layout.simple_spinner_item).also { adapter ->
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            requireView().findViewById<Spinner>(R.id.remote_spinner).adapter = adapter
            // The listener is attached before setSelection runs below, so restoring the saved
            // position installs that mode's adapter through spinnerListener rather than leaving
            // the default simple adapter.
            requireView().findViewById<Spinner>(R.id.remote_spinner).onItemSelectedListener = spinnerListener
        }

        // Inside the first lambda, it is that lambda's own Fragment argument, not the ViewPager
        // from the enclosing let. This starting adapter matches pageNumber's initial value of 0
        // until the spinner selects another mode.
        requireView().findViewById<ViewPager>(R.id.view_pager)?.let {
            it.adapter = RemoteSimpAdapter(
                lifecycleActivity!!.supportFragmentManager,
                {
                    setCurrentFragment(it)
                },
                { key ->
                    sendRemoteCommand(key)
                },
            )
        }

        // Restores the mode saved in onPause. For example, a saved value of 2 makes
        // spinnerListener install RemoteAdvancedAdapter and set pageNumber to 2.
        requireView().findViewById<Spinner> (R.id.remote_spinner).setSelection((lifecycleActivity as MainActivity).remoteSpinnerValue)

        // Converts a 20 dp page gap to pixels. With density 2.0 the margin is 40 px, and with
        // 2.625 it is 52.5, which toInt truncates to 52.
        val metrics = resources.displayMetrics
        val density = metrics?.density

        requireView().findViewById<ViewPager>(R.id.view_pager)?.pageMargin = (density!! * 20).toInt()

        // Shows "-" when no TV is set. Otherwise it shows displayName as is, while disableButtons
        // rewrites the same label in upper case whenever the overlay opens.
        if (VSSuperTVCommunicator.getInstance().tv == null) {
            requireView().findViewById<View>(R.id.layout_model_information)?.findViewById<TextView>(R.id.logo_model_info)?.text = "-"
        } else {
            requireView().findViewById<View>(R.id.layout_model_information)?.findViewById<TextView>(R.id.logo_model_info)?.text = VSSuperTVCommunicator.getInstance().tv?.displayName
        }

        // Captured once here so the slide listener can log the power event through this activity's
        // application context.
        val activity = lifecycleActivity
        // Completing the slide confirms power. It restores the header and the bottom navigation,
        // hides the overlay and model label, re-enables the buttons recorded in pageGroup, and
        // then sends the power key.
        requireView().findViewById<SlideToActView>(R.id.slide_power)?.onSlideCompleteListener = object : SlideToActView.OnSlideCompleteListener {
            override fun onSlideComplete(view: SlideToActView) {
                (lifecycleActivity as MainActivity).setBottomNavVisibility(View.VISIBLE)
                requireView().findViewById<ViewGroup>(R.id.remote_header_main)?.visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.layout_transparent)?.visibility = View.GONE
                requireView().findViewById<View>(R.id.layout_model_information)?.visibility = View.GONE
                enableButtons()
                // Sent after the UI is restored. Besides the normal remote command,
                // sendRemoteCommand also starts a Wake-on-LAN attempt for this key, even when no
                // TV is connected.
                sendRemoteCommand("BUTTON_POWER")
                // Logs the power event with the TV's online flag, which is false when no TV is
                // set.
                activity?.let { SmartCenterEvents.tvOnoff(it.applicationContext, VSSuperTVCommunicator.getInstance().tv?.isOnline ?: false) }
            }
        }

        // Opens the overlay. Resetting the slider first means every overlay starts with the thumb
        // at its start position, even if the previous slide was completed.
        requireView().findViewById<ImageButton>(R.id.power)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                (lifecycleActivity as MainActivity).setBottomNavVisibility(View.GONE)
                requireView().findViewById<SlideToActView>(R.id.slide_power)?.resetSlider()
                disableButtons()
            }
        })

        // Tapping the transparent area dismisses the overlay the same way the slide does, but it
        // sends no power command and logs nothing.
        requireView().findViewById<LinearLayout>(R.id.transparency_lay_out)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                (lifecycleActivity as MainActivity).setBottomNavVisibility(View.VISIBLE)
                enableButtons()
            }
        })

        // Opens the microphone screen with no extras, so that activity must find the TV on its
        // own.
        requireView().findViewById<ImageButton>(R.id.mic)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(lifecycleActivity, MicrophoneActivity::class.java)
                startActivity(intent)
            }
        })

        // Opens the keyboard screen, also with no extras.
        requireView().findViewById<ImageButton>(R.id.keyboard)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(lifecycleActivity, KeyboardActivity::class.java)
                startActivity(intent)
            }
        })
    }

    /**
     * Each spinner position builds a new adapter for the pager, sets the mode title from the
     * header array, reports the screen name to Firebase Analytics, and stores the position in
     * pageNumber. The new adapter's pages then report themselves into currentPage. Positions
     * outside 0 to 3 change nothing.
     */
    private val spinnerListener = object : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, l: Long) {
            // If the fragment has no context, headers is null and each branch sets the title text
            // to null.
            val resources = context?.getResources()
            val headers = resources?.getStringArray(R.array.remote_header_array)
            // FirebaseAnalytics.getInstance returns the shared instance for the app, so calling it
            // on every selection does not create separate trackers.
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance((lifecycleActivity as Context))
            when (pos) {
                0 -> {
                    requireView().findViewById<TextView>(R.id.tv_select_mode)?.text = headers?.get(0)
                    requireView().findViewById<ViewPager>(R.id.view_pager)!!.adapter = RemoteSimpAdapter(
                        lifecycleActivity!!.supportFragmentManager,
                        {
                            setCurrentFragment(it)
                        },
                        { key ->
                            sendRemoteCommand(key)
                        },
                    )
                    // The screen name and the class override are the same string for each mode:
                    // SimpleRC, AppRC, AdvancedRC or MouseRC.
                    mFirebaseAnalytics.setCurrentScreen(lifecycleActivity as Activity, "SimpleRC", "SimpleRC")
                    // Set after the adapter is installed. Opening the overlay afterwards disables
                    // only the ids of this mode, and only if currentPage is a simple page.
                    pageNumber = 0
                }

                1 -> {
                    requireView().findViewById<TextView>(R.id.tv_select_mode)?.text = headers?.get(1)
                    requireView().findViewById<ViewPager>(R.id.view_pager)!!.adapter = RemoteAppAdapter(
                        lifecycleActivity!!.supportFragmentManager,
                        {
                            setCurrentFragment(it)
                        },
                        { key ->
                            sendRemoteCommand(key)
                        },
                    )
                    mFirebaseAnalytics.setCurrentScreen(lifecycleActivity as Activity, "AppRC", "AppRC")
                    pageNumber = 1
                }

                2 -> {
                    requireView().findViewById<TextView>(R.id.tv_select_mode)?.text = headers?.get(2)
                    requireView().findViewById<ViewPager>(R.id.view_pager)!!.adapter = RemoteAdvancedAdapter(
                        lifecycleActivity!!.supportFragmentManager,
                        {
                            setCurrentFragment(it)
                        },
                        { key ->
                            sendRemoteCommand(key)
                        },
                    )
                    mFirebaseAnalytics.setCurrentScreen(lifecycleActivity as Activity, "AdvancedRC", "AdvancedRC")
                    pageNumber = 2
                }

                3 -> {
                    requireView().findViewById<TextView>(R.id.tv_select_mode)?.text = headers?.get(3)
                    requireView().findViewById<ViewPager>(R.id.view_pager)!!.adapter = RemoteBrowserAdapter(
                        lifecycleActivity!!.supportFragmentManager,
                        {
                            setCurrentFragment(it)
                        },
                        { key ->
                            sendRemoteCommand(key)
                        },
                    )
                    mFirebaseAnalytics.setCurrentScreen(lifecycleActivity as Activity, "MouseRC", "MouseRC")
                    pageNumber = 3
                }
            }
        }
        // Left empty, so the current adapter and pageNumber stay as they were.
        override fun onNothingSelected(parent: AdapterView<*>) {
        }
    }

    /**
     * Reverses disableButtons. Modes 0, 1 and 3 act on pageGroup without checking currentPage's
     * type. Mode 2 checks currentPage again because its three pages use different ids. If
     * pageGroup is null, no button is touched.
     */
    private fun enableButtons() {
        // These are the same three visibility changes the slide listener makes, so dismissing by
        // tap or by slide leaves the header, overlay and model label in the same state.
        requireView().findViewById<ViewGroup>(R.id.remote_header_main)?.visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.layout_transparent)?.visibility = View.GONE
        requireView().findViewById<View>(R.id.layout_model_information)?.visibility = View.GONE
        // Each id list here mirrors the matching branch of disableButtons. A button added to one
        // list but not the other would either never be disabled or stay disabled after the overlay
        // closes.
        if (pageNumber == 0) {
            pageGroup?.findViewById<ImageButton>(R.id.image_button_vol_up_simple)?.setEnabled(true)
            pageGroup?.findViewById<ImageButton>(R.id.simple_mode_mute)?.setEnabled(true)
            pageGroup?.findViewById<ImageButton>(R.id.simple_mode_arrow_source)?.setEnabled(true)
            pageGroup?.findViewById<ImageButton>(R.id.image_button_vol_down_simple)?.setEnabled(true)
            pageGroup?.findViewById<ImageButton>(R.id.simple_ch_up)?.setEnabled(true)
            pageGroup?.findViewById<ImageButton>(R.id.simple_ch_down)?.setEnabled(true)
            pageGroup?.findViewById<Button>(R.id.simple_01_ok)?.setEnabled(true)
            pageGroup?.findViewById<Button>(R.id.simple_02_back)?.setEnabled(true)
            pageGroup?.findViewById<Button>(R.id.simple_03_exit)?.setEnabled(true)
        } else if (pageNumber == 1) {
            pageGroup?.findViewById<ImageButton>(R.id.app_mode_up_btn)?.setEnabled(true)
            pageGroup?.findViewById<ImageButton>(R.id.app_mode_down_btn)?.setEnabled(true)
            pageGroup?.findViewById<ImageButton>(R.id.app_mode_left_btn)?.setEnabled(true)
            pageGroup?.findViewById<ImageButton>(R.id.app_mode_right_btn)?.setEnabled(true)
            pageGroup?.findViewById<Button>(R.id.app_mode_ok_id)?.setEnabled(true)
            pageGroup?.findViewById<Button>(R.id.app_mode_00_home)?.setEnabled(true)
            pageGroup?.findViewById<Button>(R.id.app_mode_01_back)?.setEnabled(true)
            pageGroup?.findViewById<ImageButton>(R.id.app_mode_02_mute)?.setEnabled(true)
            pageGroup?.findViewById<ImageButton>(R.id.app_mode_10_rewind)?.setEnabled(true)
            pageGroup?.findViewById<ImageButton>(R.id.app_mode_11_play_pause)?.setEnabled(true)
            pageGroup?.findViewById<ImageButton>(R.id.app_mode_12_fast_forward)?.setEnabled(true)
            pageGroup?.findViewById<ImageButton>(R.id.app_mode_image_button_vol_up)?.setEnabled(true)
            pageGroup?.findViewById<ImageButton>(R.id.app_mode_image_button_vol_down)?.setEnabled(true)
        } else if (pageNumber == 3) {
            pageGroup?.findViewById<Button>(R.id.browser_mode_00_home)?.setEnabled(true)
            pageGroup?.findViewById<Button>(R.id.browser_mode_01_back)?.setEnabled(true)
        } else if (pageNumber == 2) {
            // The advanced mode has three page types, each with its own ids. Only the set matching
            // currentPage's current type is re-enabled.
            if (currentPage is ScreenSlidePageAdvancedFragment2) {
                pageGroup?.findViewById<Button>(R.id.advanced_mode_00_2_txt)?.setEnabled(true)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_01_2_change)?.setEnabled(true)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_02_2_source)?.setEnabled(true)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_10_2_tv)?.setEnabled(true)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_11_2_video_mode)?.setEnabled(true)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_12_2_disk)?.setEnabled(true)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_13_2_star_look)?.setEnabled(true)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_20_2_red)?.setEnabled(true)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_21_2_green)?.setEnabled(true)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_22_2_yellow)?.setEnabled(true)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_23_2_blue)?.setEnabled(true)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_30_2_lang)?.setEnabled(true)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_31_2_subt)?.setEnabled(true)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_32_2_169)?.setEnabled(true)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_33_2_rec)?.setEnabled(true)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_40_2_rewind)?.setEnabled(true)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_41_2_square)?.setEnabled(true)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_42_2_play_pause)?.setEnabled(true)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_43_2_fast_forward)?.setEnabled(true)
            } else if (currentPage is ScreenSlidePageAdvancedFragment1) {
                pageGroup?.findViewById<ImageButton>(R.id.advanced_up_btn)?.setEnabled(true)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_down_btn)?.setEnabled(true)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_left_btn)?.setEnabled(true)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_right_btn)?.setEnabled(true)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_ok_id)?.setEnabled(true)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_00_1_Qmenu)?.setEnabled(true)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_01_1_menu)?.setEnabled(true)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_02_1_back)?.setEnabled(true)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_03_1_exit)?.setEnabled(true)
            } else if (currentPage is ScreenSlidePageAdvancedFragment3) {
                pageGroup?.findViewById<Button>(R.id.advanced_mode_00_3_info)?.setEnabled(true)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_01_3_1)?.setEnabled(true)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_02_3_2)?.setEnabled(true)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_03_3_3)?.setEnabled(true)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_10_3_list)?.setEnabled(true)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_11_3_4)?.setEnabled(true)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_12_3_5)?.setEnabled(true)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_13_3_6)?.setEnabled(true)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_20_3_ok)?.setEnabled(true)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_21_3_7)?.setEnabled(true)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_22_3_8)?.setEnabled(true)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_23_3_9)?.setEnabled(true)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_3_back)?.setEnabled(true)
                pageGroup?.findViewById<ImageButton>(R.id.image_button_vol_up)?.setEnabled(true)
                pageGroup?.findViewById<ImageButton>(R.id.image_button_vol_down)?.setEnabled(true)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_3_zero)?.setEnabled(true)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_3_mute)?.setEnabled(true)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_3_ch_up)?.setEnabled(true)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_3_ch_down)?.setEnabled(true)
            }
        }
    }
    /**
     * Opens the power confirmation state: hides the mode header, shows the overlay and the TV
     * model label, then disables the buttons of the page held in currentPage.
     */
    private fun disableButtons() {
        // Hides the mode header so the spinner cannot change modes while the overlay and its
        // slider are on screen.
        requireView().findViewById<ViewGroup>(R.id.remote_header_main)?.visibility = View.GONE
        requireView().findViewById<View>(R.id.layout_transparent)?.visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.layout_model_information)?.visibility = View.VISIBLE
        // The label shows the TV name upper-cased with the device's default locale, so "Living
        // Room" becomes "LIVING ROOM"; with no TV it shows "-".
        if (VSSuperTVCommunicator.getInstance().tv == null) {
            requireView().findViewById<View>(R.id.layout_model_information)?.findViewById<TextView>(R.id.logo_model_info)?.text = "-"
        } else {
            requireView().findViewById<View>(R.id.layout_model_information)?.findViewById<TextView>(R.id.logo_model_info)?.text =
                VSSuperTVCommunicator.getInstance().tv.displayName.uppercase(Locale.getDefault())
        }
        // pageNumber selects the expected page type and currentPage must be an instance of it. For
        // example, pageNumber 3 with currentPage an app page leaves every button enabled and
        // pageGroup unchanged.
        if (pageNumber == 0) {
            // Buttons are disabled only when currentPage matches the current mode's page type. If it
            // does not match, pageGroup keeps its previous value and nothing is disabled.
            if (currentPage is ScreenSlidePageSimpleFragment) {
                pageGroup = (currentPage as ScreenSlidePageSimpleFragment).getGroup()
                pageGroup?.findViewById<ImageButton>(R.id.image_button_vol_up_simple)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.simple_mode_mute)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.simple_mode_arrow_source)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.image_button_vol_down_simple)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.simple_ch_up)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.simple_ch_down)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.simple_01_ok)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.simple_02_back)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.simple_03_exit)?.setEnabled(false)
            }
        } else if (pageNumber == 1) {
            if (currentPage is ScreenSlidePageAppFragment) {
                pageGroup = (currentPage as ScreenSlidePageAppFragment).getGroup()
                pageGroup?.findViewById<ImageButton>(R.id.app_mode_up_btn)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.app_mode_down_btn)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.app_mode_left_btn)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.app_mode_right_btn)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.app_mode_ok_id)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.app_mode_00_home)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.app_mode_01_back)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.app_mode_02_mute)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.app_mode_10_rewind)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.app_mode_11_play_pause)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.app_mode_12_fast_forward)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.app_mode_image_button_vol_up)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.app_mode_image_button_vol_down)?.setEnabled(false)
            }
        } else if (pageNumber == 3) {
            if (currentPage is ScreenSlidePageBrowserFragment) {
                pageGroup = (currentPage as ScreenSlidePageBrowserFragment).getGroup()
                pageGroup?.findViewById<Button>(R.id.browser_mode_00_home)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.browser_mode_01_back)?.setEnabled(false)
            }
        } else if (pageNumber == 2) {
            // The three advanced page types are told apart only by currentPage's class, so the
            // buttons disabled are those of the page the adapter last reported.
            if (currentPage is ScreenSlidePageAdvancedFragment2) {
                pageGroup = (currentPage as ScreenSlidePageAdvancedFragment2).group
                pageGroup?.findViewById<Button>(R.id.advanced_mode_00_2_txt)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_01_2_change)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_02_2_source)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_10_2_tv)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_11_2_video_mode)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_12_2_disk)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_13_2_star_look)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_20_2_red)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_21_2_green)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_22_2_yellow)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_23_2_blue)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_30_2_lang)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_31_2_subt)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_32_2_169)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_33_2_rec)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_40_2_rewind)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_41_2_square)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_42_2_play_pause)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_43_2_fast_forward)?.setEnabled(false)
            } else if (currentPage is ScreenSlidePageAdvancedFragment1) {
                pageGroup = (currentPage as ScreenSlidePageAdvancedFragment1).getGroup()
                pageGroup?.findViewById<ImageButton>(R.id.advanced_up_btn)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_down_btn)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_left_btn)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_right_btn)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_ok_id)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_00_1_Qmenu)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_01_1_menu)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_02_1_back)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_03_1_exit)?.setEnabled(false)
            } else if (currentPage is ScreenSlidePageAdvancedFragment3) {
                pageGroup = (currentPage as ScreenSlidePageAdvancedFragment3).getGroup()
                pageGroup?.findViewById<Button>(R.id.advanced_mode_00_3_info)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_01_3_1)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_02_3_2)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_03_3_3)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_10_3_list)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_11_3_4)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_12_3_5)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_13_3_6)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_20_3_ok)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_21_3_7)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_22_3_8)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_23_3_9)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_3_back)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.image_button_vol_up)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.image_button_vol_down)?.setEnabled(false)
                pageGroup?.findViewById<Button>(R.id.advanced_mode_3_zero)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_3_mute)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_3_ch_up)?.setEnabled(false)
                pageGroup?.findViewById<ImageButton>(R.id.advanced_mode_3_ch_down)?.setEnabled(false)
            }
        }
    }

    /**
     * Takes a key name such as "BUTTON_POWER" and runs two independent steps. First, if a TV is
     * set, the key is logged and sent as a RemoteCommand. Second, for the power key only, a
     * Wake-on-LAN is sent to the last known TV whether or not a TV is connected. Example: with no
     * TV and "BUTTON_POWER", the first step is skipped and only the wake attempt runs.
     */
    private fun sendRemoteCommand(s: String) {
        if (VSSuperTVCommunicator.getInstance().tv != null) {
            lifecycleActivity?.let { SmartCenterEvents.rcCommand(it.applicationContext, s) }
            // The anonymous subclass gives onFailure an empty body, so a failed send reports
            // nothing to the user or to analytics.
            val command = object : RemoteCommand(s) {
                override fun onFailure(statusCode: BaseCommand.StatusCode) {
                }
            }
            // The command is passed to its own sendToTV.
            command.sendToTV(command)
        }
        // The comparison is exact and case-sensitive, so only the literal "BUTTON_POWER" key
        // triggers the wake attempt.
        if (s == "BUTTON_POWER") {

            // Power also wakes the last known TV over the network (Wake-on-LAN)
            CoroutineScope(Dispatchers.IO).launch {
                // If getLastTV returns null, no wake packet is sent. Otherwise the packet targets
                // that TV's activeMAC and ip_address.
                TVEstablisher.getLastTV()?.let {
                    val value = object : WOLCommand(it.activeMAC, it.ip_address) {
                        override fun onFailure(statusCode: BaseCommand.StatusCode?) {
                        }
                    }
                    // As with the remote command, the wake command is passed to its own sendToTV,
                    // and any failure is ignored by the empty onFailure.
                    value.sendToTV(value)
                }
            }
        }
    }

    /**
     * The target of every adapter's first callback. Each page reported here decides which id set
     * disableButtons and enableButtons act on for advanced mode, and whether the other modes
     * disable anything.
     */
    private fun setCurrentFragment(fragment: Fragment) {
        this.currentPage = fragment
    }
}
