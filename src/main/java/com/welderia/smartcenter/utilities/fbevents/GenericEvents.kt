/*
 * Builds named analytics events from device and usage details and hands each one to Firebase
 * Analytics. Each helper fills a fresh Bundle, most of them stamping it with the current
 * wall-clock time in milliseconds under "timestamp", and then routes it through sendEvent, the one
 * place that calls the analytics library. Because the helpers are default interface methods, any
 * implementer inherits them and can override sendEvent to redirect every event at once.
 */
package com.welderia.smartcenter.utilities.fbevents

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

interface GenericEvents {

    /**
     * The analytics instance is looked up from the given context on every call rather than held in
     * a field, so any context may be passed.
     */
    fun sendEvent(cxt: Context, eventName: String, params: Bundle?) {
        FirebaseAnalytics.getInstance(cxt).logEvent(eventName, params)
    }

    fun bluetoothConnect(appContext: Context, name: String, type: String, mac: String) {
        val bundle = Bundle()
        bundle.putLong("timestamp", System.currentTimeMillis())
        bundle.putString("device_name", name)
        bundle.putString("type", type)
        bundle.putString("mac", mac)
        sendEvent(appContext, "bluetooth_connect", bundle)
    }

    fun wifiUsage(appContext: Context, ssid: String, ip: String, mac: String, gateway: String) {
        val bundle = Bundle()
        bundle.putLong("timestamp", System.currentTimeMillis())
        bundle.putString("ssid", ssid)
        bundle.putString("ip", ip)
        bundle.putString("mac", mac)
        bundle.putString("gateway", gateway)
        sendEvent(appContext, "wifi_usage", bundle)
    }

    fun screenDimension(appContext: Context) {
        val bundle = Bundle()
        sendEvent(appContext, "screen_dimension", bundle)
    }

    fun simOperatorName(appContext: Context) {
        val bundle = Bundle()
        bundle.putString("name", "")
        sendEvent(appContext, "sim_operator_name", bundle)
    }

    fun sensor(appContext: Context) {
        val bundle = Bundle()
        bundle.putLong("timestamp", System.currentTimeMillis())
        sendEvent(appContext, "sensor", bundle)
    }

    /**
     * Coordinates are stored as Float, which keeps about seven significant digits.
     */
    fun gpsInfo(appContext: Context, latitude: Float, longitude: Float) {
        val bundle = Bundle()
        bundle.putLong("timestamp", System.currentTimeMillis())
        bundle.putFloat("latitude", latitude)
        bundle.putFloat("longitude", longitude)
        sendEvent(appContext, "gps_info", bundle)
    }

    fun speedTest(appContext: Context) {
        val bundle = Bundle()
        bundle.putLong("timestamp", System.currentTimeMillis())
        sendEvent(appContext, "speed_test", bundle)
    }
}
