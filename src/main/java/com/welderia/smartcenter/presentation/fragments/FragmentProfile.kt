/*
 * Shows the profile screen: details of the current TV from VSSuperTVCommunicator, an optional
 * Alexa login section, and a settings list whose items open other fragments in
 * R.id.fragment_content. onCreate decides once whether an AlexaConnector exists. onViewCreated
 * then fills the TV info, builds the list and wires the Alexa section. It also observes
 * TVEstablisher live data, so the TV info follows later connection changes. The connector is
 * published through the companion's alexaConnector between onViewCreated and onDestroyView, and
 * onPause and onResume toggle its popup state.
 */
package com.welderia.smartcenter.presentation.fragments

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.welderia.smartcenter.Brand
import com.welderia.smartcenter.R
import com.welderia.smartcenter.databinding.FragmentProfileBinding
import com.welderia.smartcenter.presentation.MainActivity
import com.welderia.smartcenter.presentation.TVEstablisher
import com.welderia.smartcenter.presentation.fragments.core.BaseFragment
import com.welderia.smartcenter.presentation.widgets.AlexaConnector
import com.welderia.smartcenter.utilities.OemDrawableHandler
import com.welderia.smartcenter.utilities.extensions.show
import com.welderia.supertvcommunicator.VSSuperTVCommunicator

class FragmentProfile : BaseFragment()
{
    /**
     * Null unless onCreate found an Alexa-enabled TV; every use goes through ?. so the screen
     * still works without it.
     */
    private var connector: AlexaConnector? = null
    /**
     * Set in setupSettingsList; as a lateinit it cannot be read before that call.
     */
    private lateinit var adapter: SettingsListAdapter

    /**
     * Assigned at the start of onViewCreated, before any click handler that logs a screen can run.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Swaps this fragment out of fragment_content and adds the step to the back stack under
     * "profile", so Back returns here; the new fragment's simple class name serves as its tag.
     */
    private fun replaceFragment(fragment: Fragment)
    {
        getLifecycleActivity()?.run {
            // Inside run, isAdded resolves to this fragment, so a finishing activity or a detached
            // fragment gets no transaction at all.
            if (isFinishing || !isAdded)
                return

            supportFragmentManager
                    .beginTransaction()
                    .addToBackStack("profile")
                    .replace(R.id.fragment_content, fragment, fragment::class.java.simpleName)
                    .commit()
        }
    }

    /**
     * Fills the TV info once, when the view is created; the tvConnectionStatus observer in
     * onViewCreated repeats most of this logic for later changes.
     */
    private fun updateTvInfo()
    {
        val tvInfoLayout = view?.findViewById<ConstraintLayout>(R.id.layout_profile_tv_info)

        // With no TV, both names show "-", the block is hidden and the connector's name is
        // cleared; text_connect keeps whatever it showed before.
        if(VSSuperTVCommunicator.getInstance().tv == null) {
            view?.findViewById<TextView>(R.id.tv_name_id)?.text = "-"
            view?.findViewById<TextView>(R.id.model_name)?.text = "-"

            tvInfoLayout?.visibility = View.GONE

            connector?.tvName = ""

        }
        else {
            val tvDisplayName = VSSuperTVCommunicator.getInstance().tv?.displayName
            view?.findViewById<TextView>(R.id.tv_name_id)?.text = tvDisplayName
            view?.findViewById<TextView>(R.id.model_name)?.text = tvDisplayName
            view?.findViewById<TextView>(R.id.text_connect)?.text = getString(R.string.text_connected)

            tvInfoLayout?.visibility = View.VISIBLE

            connector?.tvName = tvDisplayName!!

        }

        // Hide the TV info when the selected TV is offline
        if (VSSuperTVCommunicator.getInstance().tv?.isOnline == false){
            // Runs after both branches, so an offline TV overrides the VISIBLE set above. For
            // example, a non-null TV with isOnline false gets its name written but the block ends
            // up GONE.
            tvInfoLayout?.visibility = View.GONE
        }
    }

    /**
     * Needs the view to exist, because the !! on settingsRV throws otherwise. It adds a divider,
     * then an adapter fed by the shared SettingsItemsProvider, and routes each tapped item to
     * onSettingsItemSelected.
     */
    private fun setupSettingsList() {

        run {
            val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            dividerItemDecoration.setDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.divider_settings_rv)!!)
            view?.findViewById<RecyclerView>(R.id.settingsRV)!!.addItemDecoration(dividerItemDecoration)

            adapter = SettingsListAdapter(
                    requireContext(), SettingsItemsProvider.instance(),
                    { settingsListItem -> onSettingsItemSelected(settingsListItem) }
            )
            view?.findViewById<RecyclerView>(R.id.settingsRV)?.adapter = adapter

        }
    }

    /**
     * Picks the target by the item's header string resource; headers not listed here do nothing.
     * Most branches pass the fragment currently in fragment_content to newInstance before
     * replacing it. The notifications branch is the only one that records no analytics screen.
     */
    private fun onSettingsItemSelected(item: SettingsListItem) {
        when (item.header) {

            R.string.my_tvs -> {
                replaceFragment(MyTvFragment.newInstance(fragmentManager?.findFragmentById(R.id.fragment_content)))
                firebaseAnalytics.setCurrentScreen(lifecycleActivity!!, "TVList", "TVList");
            }
            R.string.about -> {
                replaceFragment(AboutFragment())
                firebaseAnalytics.setCurrentScreen(lifecycleActivity!!, "AboutPage", "AboutPage");
            }
            R.string.channel_list -> {
                replaceFragment(ChannelListFragment.newInstance(fragmentManager?.findFragmentById(R.id.fragment_content)))
                firebaseAnalytics.setCurrentScreen(lifecycleActivity!!, "ChannelList", "ChannelList");
            }
            R.string.reminders_recordings -> {
                replaceFragment(ScheduledDownloadedFragment.newInstance(fragmentManager?.findFragmentById(R.id.fragment_content)))
                firebaseAnalytics.setCurrentScreen(lifecycleActivity!!, "SchDwn", "SchDwn");
            }
            R.string.notifications -> replaceFragment(NotificationSettingsFragment.newInstance(fragmentManager?.findFragmentById(R.id.fragment_content)))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // The connector is created only when a TV is already selected and Alexa-enabled at
        // creation time. Otherwise connector stays null and every later call on it is
        // skipped.
        if(VSSuperTVCommunicator.getInstance().tv != null &&
                VSSuperTVCommunicator.getInstance().tv?.alexaEnabled!!)
            connector = requireActivity()?.let { AlexaConnector(it) }
    }

    /**
     * Forces sensor-portrait orientation and shows the bottom navigation each time the view is
     * created; the cast requires the host activity to be a MainActivity. The binding is inflated
     * without attaching, because the fragment manager adds the root to the container.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        getLifecycleActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        (getLifecycleActivity()!! as MainActivity).setBottomNavVisibility(View.VISIBLE)

        val binding = DataBindingUtil.inflate<FragmentProfileBinding>(
                inflater,
                R.layout.fragment_profile,
                container,
                false
        )

        return binding.root
    }

    /**
     * While the fragment is out of the foreground, sets the connector's popup flag to 0 and resets
     * its popup window. onResume sets the flag back to 1 and forwards onResume to the connector's
     * requestContext.
     */
    override fun onPause() {
        super.onPause()
        connector?.checkPopupWindow = 0
        connector?.resetPopupWindow()
    }

    override fun onResume() {
        super.onResume()
        connector?.checkPopupWindow = 1
        connector?.requestContext?.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())

        // The brand logo is only observed when the OEM name matches "welderia" ignoring case. A null
        // bitmap keeps the current image.
        if ("welderia".equals(Brand.OEM.name, true))
        {
            OemDrawableHandler.MAINLOGO.liveData().observe(viewLifecycleOwner, object : Observer<Bitmap> {
                override fun onChanged(bitmap: Bitmap?) {
                    if (bitmap != null)
                        view.findViewById<ImageView>(R.id.brand).setImageBitmap(bitmap)
                }
            })

        }

        view.findViewById<View>(R.id.profile_amazon_layout)?.show()

        updateTvInfo()

        setupSettingsList()

        // The section is hidden unless the current TV exists and has Alexa enabled at view
        // creation. This check is separate from the one in onCreate that decides whether connector
        // exists.
        if(VSSuperTVCommunicator.getInstance().tv == null ||
                !VSSuperTVCommunicator.getInstance().tv?.alexaEnabled!!) {
            view.findViewById<ConstraintLayout>(R.id.layout_amazon_alexa)?.visibility = View.GONE
        }
        else {
            connector?.setAmazonLoginButton(view.findViewById<Button>(R.id.btn_login_with_amazon), view.findViewById<ConstraintLayout>(R.id.layout_amazon_alexa))
            // Stores the TV's amazon_registered value as its "AlexaRegistered" app value; the
            // button icon below is set from the same value.
            VSSuperTVCommunicator.getInstance().tv?.setAppValue("AlexaRegistered",VSSuperTVCommunicator.getInstance().tv?.amazon_registered!!)

            // This observer is tied to the view's lifecycle. Any non-null value refreshes the
            // registered status.
            TVEstablisher.specialPortalAppsStr.observe(viewLifecycleOwner, Observer<String?> {
                if (it != null)
                    connector?.updateRegisteredStatus()
            })

            view.findViewById<Button>(R.id.btn_login_with_amazon)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    firebaseAnalytics.setCurrentScreen(lifecycleActivity!!, "AmazonPage", "AmazonPage");
                    connector?.onLoginWithAmazon()
                }
            })

            // Exposes this fragment's connector through the companion; onDestroyView clears it
            // again.
            alexaConnector = connector
            connector?.updateButtonIcon(VSSuperTVCommunicator.getInstance().tv?.amazon_registered!!)
        }


        // Unlike updateTvInfo, this observer does not check isOnline. A disconnected TV keeps the
        // block visible with the not-connected text and the previous names, while the connector's
        // name is cleared.
        TVEstablisher.tvConnectionStatus.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(connected: Boolean?) {
                if (connected == null)
                    return

                if (VSSuperTVCommunicator.getInstance().tv == null) {
                    view.findViewById<TextView>(R.id.tv_name_id)?.text = "-"
                    view.findViewById<TextView>(R.id.model_name)?.text = "-"
                    view.findViewById<ConstraintLayout>(R.id.layout_profile_tv_info)?.visibility = View.GONE
                    connector?.tvName = ""
                }
                else if (connected) {
                    val tvDisplayName = VSSuperTVCommunicator.getInstance().tv?.displayName
                    view.findViewById<TextView>(R.id.tv_name_id)?.text = tvDisplayName
                    view.findViewById<TextView>(R.id.model_name)?.text = tvDisplayName
                    view.findViewById<TextView>(R.id.text_connect)?.text = getString(R.string.text_connected)
                    view.findViewById<ConstraintLayout>(R.id.layout_profile_tv_info)?.visibility = View.VISIBLE
                    connector?.tvName = tvDisplayName!!
                }
                else {
                    view.findViewById<TextView>(R.id.text_connect)?.text = getString(R.string.text_not_connect)
                    view.findViewById<ConstraintLayout>(R.id.layout_profile_tv_info)?.visibility = View.VISIBLE
                    connector?.tvName = ""
                }
        }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Identity check: if a newer FragmentProfile has since assigned its own connector, this
        // instance leaves that one in place.
        if (alexaConnector === connector)
            alexaConnector = null
    }

    companion object {
        /**
         * Shared across all instances. It is assigned only when the selected TV has Alexa enabled,
         * and cleared when the view that assigned it is destroyed.
         */
        var alexaConnector: AlexaConnector? = null

        fun newInstance() = FragmentProfile()
    }
}
