/*
 * Application class whose onCreate stores the instance for static context access, may load brand
 * drawables, plants debug logging, initialises the TV connection helpers and Firebase, starts the
 * Wi-Fi connection manager, and finally registers a process-wide lifecycle observer. The companion
 * object gives other code the stored application context and one shared Picasso that is built only
 * when first used.
 */
package com.welderia.smartcenter

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.FirebaseOptions
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.squareup.picasso.Picasso
import com.welderia.smartcenter.presentation.TVEstablisher
import com.welderia.smartcenter.utilities.OemDrawableHandler
import com.welderia.smartcenter.utilities.app.isDebugBuild
import com.welderia.smartcenter.utilities.network.WifiConnectionManager
import com.welderia.supertvcommunicator.VSSuperTVCommunicator
import com.vv.monetizationsdk.util.General
import timber.log.Timber

class TheApp : General() {
    /**
     * The observer is added to the process lifecycle, so it sees app-wide foreground and
     * background changes rather than those of a single activity.
     */
    private fun registerLifecycleObserver() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            AppLifecycleObserver(applicationContext)
        )
    }

    private fun initAnalytics() {
        if (!isDebugBuild())
            Firebase.analytics
    }

    private fun initFirebaseOptions() {
        FirebaseOptions.Builder()
            .setApplicationId(getString(R.string.firebaseApplicationId))
            .setApiKey(getString(R.string.firebaseApiKey))
            .setDatabaseUrl(getString(R.string.firebaseDatabaseUrl))
            .build()
    }

    private fun startWifiConnection() {
        WifiConnectionManager.getInstance().start(applicationContext)

    }

    override fun onCreate() {
        super.onCreate()
        // The instance is set first so that applicationContext() already works for the init calls
        // that follow.
        instance = this
        if ("welderia".equals(Brand.OEM.name, ignoreCase = true)) {
            OemDrawableHandler.loadBrandDrawables()
        }
        Timber.plant(Timber.DebugTree())

        TVEstablisher.init(applicationContext)
        VSSuperTVCommunicator.getInstance().init(this)

        initFirebaseOptions()
        initAnalytics()

        startWifiConnection()
        registerLifecycleObserver()
    }

    companion object {
        private var instance: TheApp? = null
        fun applicationContext(): Context {
            // Throws NullPointerException if called before onCreate has stored the instance.
            return instance!!.applicationContext
        }

        /**
         * PicassoFactory.create runs once, on first access; the default lazy mode synchronizes
         * that first creation across threads.
         */
        val picasso: Picasso by lazy(PicassoFactory::create)

    }
}
