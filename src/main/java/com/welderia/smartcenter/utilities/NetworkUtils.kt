package com.welderia.smartcenter.utilities

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {

    /**
     * True while the phone has a connected network (Wi-Fi or mobile).
     */
    @Suppress("DEPRECATION")
    fun hasInternetConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
