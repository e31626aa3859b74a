/*
 * Hosts a bottom navigation bar that swaps one fragment into fragment_content per tab and saves
 * the selected tab in default shared preferences on pause so onCreate can reopen it. In release
 * builds each resume asks Play for an immediate in-app update, and its result returns through
 * onActivityResult under UPDATE_REQUEST_CODE. A background coroutine compares the package's last
 * update time with a stored value and, when they differ, sends every stored TV record to
 * analytics. Back on the dashboard tab tears down the TV communicator and ends the process.
 */
package com.welderia.smartcenter.presentation

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.welderia.smartcenter.R
import com.welderia.smartcenter.data.database.TVDataBase
import com.welderia.smartcenter.data.mappers.TVMapper
import com.welderia.smartcenter.presentation.fragments.FragmentApplications
import com.welderia.smartcenter.presentation.fragments.FragmentDashboard
import com.welderia.smartcenter.presentation.fragments.FragmentGuide
import com.welderia.smartcenter.presentation.fragments.FragmentProfile
import com.welderia.smartcenter.presentation.fragments.FragmentRemote
import com.welderia.smartcenter.presentation.widgets.IOnBackPressed
import com.welderia.smartcenter.utilities.app.isDebugBuild
import com.welderia.smartcenter.utilities.app.isNotDebugBuild
import com.welderia.smartcenter.utilities.app.isOreoOrAbove
import com.welderia.smartcenter.utilities.fbevents.SmartCenterEvents
import com.welderia.supertvcommunicator.MB100TV
import com.welderia.supertvcommunicator.ResponsiveCommand
import com.welderia.supertvcommunicator.VSSuperTVCommunicator
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * The setter pushes the value to the navigation view before storing it, but the getter returns
     * only the stored field, so it can disagree with navigation.visibility if the view is changed
     * elsewhere.
     */
    @Suppress("unused")
    var bottomNavVisibility: Int = View.VISIBLE
        set(x) {
            navigation.visibility = x
            field = x
        }

    @Suppress("unused")
    var remoteSpinnerValue: Int = 0

    /**
     * Returns true for the five known ids so the item is shown as selected; any other id returns
     * false and leaves the selection unchanged.
     */
    private val navigationItemListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this@MainActivity)
            when (item.itemId) {

                R.id.navigation_dashboard -> {
                    // selectedItemId still holds the previous tab while this runs, so choosing the
                    // current tab again keeps its fragment and only re-reports the screen.
                    if (navigation.selectedItemId != item.itemId) {
                        replaceFragment(FragmentDashboard())
                    }
                    firebaseAnalytics.setCurrentScreen(this, "FragmentDash", "FragmentDash")
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_applications -> {
                    if (navigation.selectedItemId != item.itemId) {
                        replaceFragment(FragmentApplications())
                    }
                    firebaseAnalytics.setCurrentScreen(this, "FragmentApp", "FragmentApp")
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_guide -> {
                    // Only the guide tab sets an orientation, and no other tab resets it, so
                    // sensor rotation stays on after leaving the guide.
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                    if (navigation.selectedItemId != item.itemId) {
                        replaceFragment(FragmentGuide())
                    }
                    firebaseAnalytics.setCurrentScreen(this, "FragmentGuide", "FragmentGuide")
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_remote -> {
                    if (navigation.selectedItemId != item.itemId) {
                        replaceFragment(FragmentRemote())
                    }
                    firebaseAnalytics.setCurrentScreen(this, "FragmentRemote", "FragmentRemote")
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_profile -> {
                    if (navigation.selectedItemId != item.itemId) {
                        replaceFragment(FragmentProfile.newInstance())
                    }
                    firebaseAnalytics.setCurrentScreen(this, "FragmentProfile", "FragmentProfile")
                    return@OnNavigationItemSelectedListener true
                }
            }
            return@OnNavigationItemSelectedListener false
        }

    @SuppressLint("PrivateResource")
    private fun replaceFragment(fragment: Fragment) {
        // Skips the transaction once the activity is finishing; unlike the dashboard commit in
        // onCreate, these replacements are not added to the back stack.
        if (isFinishing) {
            return
        }
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.design_bottom_sheet_slide_in, R.anim.design_bottom_sheet_slide_out)
            .replace(R.id.fragment_content, fragment, fragment::class.java.simpleName)
            .commit()
    }

    private fun checkForAppUpdate() {
        val appUpdateManager = AppUpdateManagerFactory.create(applicationContext)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        // The listener reads the task rather than its appUpdateInfo argument, which works because
        // the task has already completed successfully; a failed task adds no listener call, so
        // nothing happens.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            startUpdateIfAvailable(appUpdateInfoTask, appUpdateManager)
        }
    }

    private fun startUpdateIfAvailable(
        appUpdateInfoTask: Task<AppUpdateInfo>,
        appUpdateManager: AppUpdateManager
    ) {
        // Both checks are needed: an available update that does not allow IMMEDIATE is ignored.
        if (isUpdateAvailable(appUpdateInfoTask)
            && appUpdateInfoTask.result.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            appUpdateManager.startUpdateFlowForResult(
                appUpdateInfoTask.result,
                AppUpdateType.IMMEDIATE,
                this,
                UPDATE_REQUEST_CODE
            )
        }
    }

    private fun isUpdateAvailable(appUpdateInfoTask: Task<AppUpdateInfo>): Boolean {
        val updateAvailability = appUpdateInfoTask.result.updateAvailability()
        // Counting DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS lets an interrupted immediate update
        // start again on the next resume.
        return UpdateAvailability.UPDATE_AVAILABLE == updateAvailability
            || UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS == updateAvailability
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: (Bundle?)) {
        super.onCreate(savedInstanceState)
        // Only touches the analytics instance; the returned value is not used.
        Firebase.analytics
        setContentView(R.layout.activity_main)
        if (isOreoOrAbove()) {
            // Create channel to show notifications.
            val channelId = getString(R.string.default_notification_channel_id)
            val channelName = getString(R.string.default_notification_channel_name)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    channelName, NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
        // The scope is not tied to the activity lifecycle, so the logging can keep running after
        // the activity is destroyed.
        CoroutineScope(Dispatchers.IO).launch {
            logTvInfoAfterUpdate()
        }
        navigation.setOnNavigationItemSelectedListener(navigationItemListener)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        // Only the four non-dashboard ids go through openTab, whose listener then does the
        // replacement; the dashboard id, a missing value or any other stored int takes the direct
        // commit below, which is the only path that adds to the back stack.
        val selection = sharedPref.getInt("current_main_tab", R.id.navigation_dashboard)
        if (selection == R.id.navigation_applications || selection == R.id.navigation_guide || selection == R.id.navigation_remote || selection == R.id.navigation_profile) {
            openTab(selection)
        } else {
            /**
             * Add the FragmentDashboard fragment
             */
            val fragment = FragmentDashboard()
            supportFragmentManager
                .beginTransaction()
                .replace(
                    R.id.fragment_content,
                    fragment,
                    fragment::class.java.simpleName
                )
                .addToBackStack(fragment::class.java.simpleName)
                .commit()
        }
    }

    suspend fun logTvInfoAfterUpdate() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        try {
            val packageInfo = packageManager.getPackageInfo(
                packageName, 0
            )
            if (packageInfo != null) {
                // On first run the stored value is 0L, which differs from any real update time, so
                // a fresh install also logs.
                val lastUpdatedFromPreference = preferences.getLong(PREF_LAST_UPDATE_TIME, 0L)
                val packageLastUpdatedTime = packageInfo.lastUpdateTime
                if (lastUpdatedFromPreference != packageLastUpdatedTime) {
                    // The new time is saved before logging, so if reading or logging fails below,
                    // the records are not sent again until the next package update.
                    preferences.edit().putLong(PREF_LAST_UPDATE_TIME, packageLastUpdatedTime).apply()
                    //Update Log
                    TVDataBase.getInstance(applicationContext).tvDao().getAll().map {
                        // Records that the mapper turns into null are skipped; the list built by
                        // map is discarded.
                        TVMapper().toTv(it)?.also {
                            SmartCenterEvents.tvInfo(appContext = applicationContext, tv = it)
                        }
                    }


                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        with(sharedPref.edit()) {
            // Saved here and read back in onCreate under the same key.
            putInt("current_main_tab", navigation.selectedItemId)
            apply()
        }
    }

    override fun onResume() {
        super.onResume()
        if (isNotDebugBuild()) {
            checkForAppUpdate()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Other request codes reopen the dashboard; update result codes are only logged, and
            // only in debug builds.
            if (requestCode == UPDATE_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    if (isDebugBuild()) {
                        Log.d(this::class.java.simpleName, "Result Ok")
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    if (isDebugBuild()) {
                        Log.d(this::class.java.simpleName, "Result Cancelled");
                    }
                } else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                    if (isDebugBuild()) {
                        Log.d(this::class.java.simpleName, "Update Failure");
                    }
                }
            } else {
                openTab(R.id.navigation_dashboard)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onBackPressed() {
        // Picks the fragment currently shown in fragment_content to decide whether it handles back
        // itself.
        val fragment =
            supportFragmentManager.findFragmentById(R.id.fragment_content) as Fragment
        if (fragment is IOnBackPressed) {
            // The fragment's handler runs first, then default back handling unless that handler
            // began finishing the activity.
            fragment.onBackPressed()
            if (!isFinishing) {
                super.onBackPressed()
            }
        } else {
            if (navigation.selectedItemId == R.id.navigation_dashboard) {
                // MB100TV connections get no disconnect command; all others are sent an empty
                // ResponsiveCommand before the connection is closed.
                if (VSSuperTVCommunicator.getInstance().tv !is MB100TV) {
                    val disconnectCommand = object : ResponsiveCommand(false) {}
                    disconnectCommand.sendToTV(disconnectCommand)
                }
                // Order is touch pad first, then the main connection, then cleanup of the shared
                // communicator singleton.
                VSSuperTVCommunicator.getInstance().closeTouchPadConnection()
                VSSuperTVCommunicator.getInstance().endConnection()
                VSSuperTVCommunicator.getInstance().doCleanup()
                super.onBackPressed()
                // Ends the whole process after the default back handling, so nothing queued after
                // this call runs.
                System.exit(0)
            } else {
                // From any other tab, back returns to the dashboard instead of leaving.
                openTab(R.id.navigation_dashboard)
            }
        }
    }

    /**
     * Selects the given tab of the bottom navigation.
     */
    public fun openTab(selectedTabItemId: Int) {
        // Setting selectedItemId fires navigationItemListener, which replaces the fragment and
        // reports the screen.
        navigation.selectedItemId = selectedTabItemId
    }

    companion object {
        /**
         * Request code matched in onActivityResult to recognise the update flow's result.
         */
        private const val UPDATE_REQUEST_CODE = 15535
        /**
         * Key under which logTvInfoAfterUpdate stores the last package update time it saw.
         */
        private const val PREF_LAST_UPDATE_TIME = "PREF_SHARE_REQUIRED"
    }
}
