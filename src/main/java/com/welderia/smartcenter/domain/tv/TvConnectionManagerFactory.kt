package com.welderia.smartcenter.domain.tv

import android.content.Context
import com.welderia.smartcenter.domain.settings.tv.TvSettingsOrchestrator
import com.welderia.smartcenter.presentation.TVEstablisher

/** Reconnecting to the TV connected last, through TVEstablisher. */
class TvConnectionManager(private val context: Context) {

    /** True while a connection to the last TV is under way. */
    fun isConnectingTvTheLastTv(): Boolean {
        val connecting = TVEstablisher.connectingMacAddress ?: return false
        return connecting == TvSettingsOrchestrator.getInstance(context).lastTvConnectedMacAddress
    }

    fun cancelConnectToTheLastTv() = TVEstablisher.cancelConnection()

    fun connectToTheLastTv() = TVEstablisher.connectToLastTV()
}

object TvConnectionManagerFactory {
    fun getManager(context: Context): TvConnectionManager = TvConnectionManager(context.applicationContext)
}
