/*
 * Registers one Wi-Fi network callback with the system connectivity service and logs each network
 * as it becomes available or is lost. One shared instance, reached through getInstance, owns the
 * callback, and start registers it under the instance lock.
 */
package com.welderia.smartcenter.utilities.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import timber.log.Timber

/**
 * Watches the Wi-Fi network the TV is reached over, from TheApp's start, and logs when it comes
 * and goes.
 */
class WifiConnectionManager private constructor() {
    private var started = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            Timber.i("Wi-Fi connected: %s", network)
        }

        override fun onLost(network: Network) {
            Timber.i("Wi-Fi lost: %s", network)
        }
    }

    @Synchronized
    fun start(context: Context) {
        // Repeat calls return here, so the single callback object is registered only once.
        if (started) return
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        manager.registerNetworkCallback(request, callback)
        // This is set only after registration returns, so if registration throws, a later start
        // tries again.
        started = true
    }

    companion object {
        private val instance = WifiConnectionManager()

        @JvmStatic
        fun getInstance(): WifiConnectionManager = instance
    }
}
