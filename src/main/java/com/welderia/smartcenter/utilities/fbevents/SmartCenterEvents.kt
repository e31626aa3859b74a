/*
 * Adds app-specific events to the shared helpers as a singleton that reuses
 * GenericEvents.sendEvent for delivery. Each method builds its own Bundle, and most stamp it with
 * the current time. tvInfo is the richest: it combines a number derived from build properties, the
 * app's first install time and fields read from the given TV. Its two try blocks are independent,
 * so a failure in one still leaves the other key and all the TV fields in the event.
 */
package com.welderia.smartcenter.utilities.fbevents

import android.content.Context
import android.os.Build
import android.os.Bundle

import com.welderia.supertvcommunicator.TV

object SmartCenterEvents : GenericEvents {

    fun tvInfo(appContext: Context, tv: TV) {
        val bundle = Bundle()
        bundle.putLong("timestamp", System.currentTimeMillis())
        // Each length is reduced modulo 10 before summing, so device_id falls between 0 and 27.
        // For example, lengths of 12, 7 and 15 give 2 + 7 + 5 = 14.
        try {
            // Device id is derived from the lengths of a few build properties
            val deviceId: Int =
                    (Build.BOARD.length % 10) + (Build.BRAND.length % 10) + (Build.DEVICE.length % 10)
            val displayPart = Build.DISPLAY.length % 10
            val hostPart = Build.HOST.length % 10
            val idPart = Build.ID.length % 10
            val manufacturerPart = Build.MANUFACTURER.length % 10
            val modelPart = Build.MODEL.length % 10
            val productPart = Build.PRODUCT.length % 10
            val tagsPart = Build.TAGS.length % 10
            val userPart = Build.USER.length % 10
            bundle.putInt("device_id", deviceId)
        } catch (e: Exception) {
            // A failure here is only printed, so device_id is left out of the bundle instead of
            // the whole event being dropped.
            e.printStackTrace()
        }
        try {
            // firstInstallTime is in milliseconds since the epoch for this app's own package. If
            // the lookup throws, install_time is simply omitted.
            bundle.putLong("install_time", appContext.packageManager.getPackageInfo(appContext.packageName, 0).firstInstallTime)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // These reads are outside any try block, so an exception from the TV object reaches the
        // caller and no event is sent.
        bundle.putString("mac", tv.macAddress)
        bundle.putString("name", tv.displayName)
        bundle.putString("brand", tv.name)
        bundle.putString("model", tv.modelName)
        bundle.putInt("sw_ver", tv.softwareVersionCode)

        sendEvent(appContext, "tv_info", bundle)
    }

    fun appsUsage(appContext: Context, appName: String) {
        val bundle = Bundle()
        bundle.putLong("timestamp", System.currentTimeMillis())

        bundle.putString("app_name", appName)
        sendEvent(appContext, "apps_usage", bundle)
    }

    fun installedAppsOnTv(appContext: Context, appName: String, order: String) {
        val bundle = Bundle()
        // Unlike most events here, this one carries no timestamp. The order value is passed
        // through as a string.
        bundle.putString("app_name", appName)
        bundle.putString("order", order)
        sendEvent(appContext, "installed_apps_on_tv", bundle)
    }

    fun voiceCommand(appContext: Context, command: String, status: String) {
        val bundle = Bundle()
        bundle.putLong("timestamp", System.currentTimeMillis())

        bundle.putString("command", command)
        bundle.putString("status", status)
        sendEvent(appContext, "voice_command", bundle)
    }

    fun rcCommand(appContext: Context, key: String) {
        val bundle = Bundle()
        bundle.putLong("timestamp", System.currentTimeMillis())

        bundle.putString("key", key)
        sendEvent(appContext, "rc_command", bundle)
    }

    fun tvOnoff(appContext: Context, turnOn: Boolean) {
        val bundle = Bundle()
        bundle.putLong("timestamp", System.currentTimeMillis())

        bundle.putBoolean("turn_on", turnOn)
        sendEvent(appContext, "tv_onoff", bundle)
    }

    fun tvConnection(appContext: Context, tv: String) {
        val bundle = Bundle()
        bundle.putLong("timestamp", System.currentTimeMillis())
        // The connected key holds the caller's string as given, not a boolean.
        bundle.putString("connected", tv)
        sendEvent(appContext, "tv_connection", bundle)
    }

    fun shareWithTv(appContext: Context, type: String) {
        val bundle = Bundle()
        bundle.putLong("timestamp", System.currentTimeMillis())
        bundle.putString("media_type", type)
        sendEvent(appContext, "share_with_tv", bundle)
    }

    fun openBySearch(appContext: Context, word: String, source: String) {
        val bundle = Bundle()
        bundle.putLong("timestamp", System.currentTimeMillis())
        bundle.putString("word", word)
        bundle.putString("source", source)
        sendEvent(appContext, "open_by_search", bundle)
    }
}
