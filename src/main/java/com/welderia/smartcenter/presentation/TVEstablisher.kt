package com.welderia.smartcenter.presentation

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welderia.smartcenter.data.database.TVDataBase
import com.welderia.smartcenter.data.db_entities.DBTV
import com.welderia.smartcenter.data.mappers.TVMapper
import com.welderia.smartcenter.data.repos.AiringRepo
import com.welderia.smartcenter.data.repos.AppRepo
import com.welderia.smartcenter.domain.settings.tv.TvSettingsOrchestrator
import com.welderia.supertvcommunicator.MB100TV
import com.welderia.supertvcommunicator.ResponsiveCommand
import com.welderia.supertvcommunicator.VSSuperTVCommunicator
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Connects the app to a TV: makes it the current TV of VSSuperTVCommunicator, stores it as the
 * last TV (its row active, its MAC in TvSettingsOrchestrator), opens the link (CONNECT), then
 * asks the TV for its channel list, which goes to the guide (AiringRepo.parseChannelList), and
 * its app values, and loads its app list (AppRepo.parseApplications). tvConnectionStatus tells
 * whether the TV was reached.
 */
object TVEstablisher {
    private const val GET_ACTIVE_CHANNEL_LIST = "GET_ACTIVE_CHANNEL_LIST"
    private const val GET_SPECIAL_PORTAL_APPS = "GET_SPECIAL_PORTAL_APPS"

    private lateinit var appContext: Context

    private val mutableTvConnectionStatus = MutableLiveData<Boolean>()
    val tvConnectionStatus: LiveData<Boolean>
        get() = mutableTvConnectionStatus

    /** The current TV's app values as it sent them ("AlexaRegistered=1;..."). */
    private val mutableSpecialPortalAppsStr = MutableLiveData<String?>()
    val specialPortalAppsStr: LiveData<String?>
        get() = mutableSpecialPortalAppsStr

    /** MAC address of the TV a connection is under way to, or null. */
    @Volatile
    var connectingMacAddress: String? = null
        private set
    private var connectionJob: Job? = null

    /** Called once at app start: reconnects to the last TV, if there is one. */
    fun init(context: Context) {
        appContext = context.applicationContext
        connectToLastTV()
    }

    /** Connects to the TV connected last, if there is one. Returns at once. */
    fun connectToLastTV() {
        val mac = TvSettingsOrchestrator.getInstance(appContext).lastTvConnectedMacAddress ?: return
        begin(mac) { TVDataBase.getInstance(appContext).tvDao().getTV(mac) }
    }

    /** Connects to this TV (a stored row, or one just found). Returns at once. */
    fun start(dbTV: DBTV) = begin(dbTV.mac_address) { dbTV }

    /** The TV connected last, from the database (call off the main thread). */
    fun getLastTV(): DBTV? = TvSettingsOrchestrator.getInstance(appContext).lastTvConnectedMacAddress?.let {
        TVDataBase.getInstance(appContext).tvDao().getTV(it)
    }

    /** Stops waiting for the connection under way. */
    @Synchronized
    fun cancelConnection() {
        connectionJob?.cancel()
        connectionJob = null
        connectingMacAddress = null
    }

    @Synchronized
    private fun begin(mac: String, row: () -> DBTV?) {
        connectionJob?.cancel()
        connectingMacAddress = mac
        connectionJob = GlobalScope.launch(Dispatchers.IO) {
            try {
                row()?.let { connect(it) }
            } finally {
                finish(coroutineContext[Job])
            }
        }
    }

    @Synchronized
    private fun finish(job: Job?) {
        if (job === connectionJob) connectingMacAddress = null
    }

    private suspend fun connect(dbTV: DBTV) {
        val tv = TVMapper().toTv(dbTV) ?: return
        val communicator = VSSuperTVCommunicator.getInstance()
        communicator.tv = tv
        val dao = TVDataBase.getInstance(appContext).tvDao()
        dao.insert(dbTV)
        dao.setActive(dbTV.mac_address)
        TvSettingsOrchestrator.getInstance(appContext).lastTvConnectedMacAddress = dbTV.mac_address
        // the stored guide first (shown even if the TV is not reached); the TV's list updates it
        AiringRepo.updateAllPrograms(appContext, dbTV.mac_address)
        try {
            communicator.sendAndWait(ResponsiveCommand(true))
            val channelList = communicator.sendAndWait(ResponsiveCommand(GET_ACTIVE_CHANNEL_LIST))
            val apps = communicator.sendAndWait(ResponsiveCommand(GET_SPECIAL_PORTAL_APPS))
            kotlin.coroutines.coroutineContext.ensureActive()
            tv.isOnline = true
            tv.setSpecialPortalApps(apps)
            mutableSpecialPortalAppsStr.postValue(apps)
            mutableTvConnectionStatus.postValue(true)
            AppRepo.parseApplications((tv as? MB100TV)?.appsUrl)
            AiringRepo.initializeJob?.join()
            AiringRepo.parseChannelList(appContext, channelList, dbTV.mac_address)
        } catch (e: IOException) {
            kotlin.coroutines.coroutineContext.ensureActive()
            tv.isOnline = false
            mutableTvConnectionStatus.postValue(false)
        }
    }
}
