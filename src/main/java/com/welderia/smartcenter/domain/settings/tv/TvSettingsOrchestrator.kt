package com.welderia.smartcenter.domain.settings.tv

import android.content.Context
import android.content.SharedPreferences

/** The app's stored TV settings: which TV it connected to last. */
class TvSettingsOrchestrator private constructor(private val preferences: SharedPreferences) {

    /** MAC address of the TV connected last, or null when none has been yet. */
    var lastTvConnectedMacAddress: String?
        get() = preferences.getString(KEY_LAST_TV_MAC, null)
        set(value) = preferences.edit().putString(KEY_LAST_TV_MAC, value).apply()

    companion object {
        private const val PREFERENCES = "tv_settings"
        private const val KEY_LAST_TV_MAC = "last_tv_connected_mac_address"

        fun getInstance(context: Context): TvSettingsOrchestrator =
                TvSettingsOrchestrator(context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE))
    }
}
