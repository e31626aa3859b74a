/*
 * Keeps a TV's channels and programs in a local database, downloads them in chunks, and publishes
 * a channel-to-programs guide, a prime-time list and a recommended list as LiveData.
 * parseChannelList, refreshGuide and updateAllPrograms start the work; loadChannels replaces the
 * TV's channel rows, downloads channel data and programs chunk by chunk and stores them, and
 * refreshGuide first shows what the database holds and then downloads programs again when they are
 * stale. The three outputs build up in guideMap, primetimeList and recommendedList through
 * appendToOutputs, and only reset empties them. updateJob and initializeJob hold the running work,
 * and updateAllPrograms cancels both before resetting.
 */
package com.welderia.smartcenter.data.repos

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welderia.smartcenter.data.db_entities.CHFROMTV
import com.welderia.smartcenter.data.db_entities.DBCH
import com.welderia.smartcenter.data.db_entities.DBProgram
import com.welderia.smartcenter.data.eyeq_api.EyeqTimeUtil
import com.welderia.smartcenter.data.eyeq_api.EyeqUtil
import com.welderia.smartcenter.data.eyeq_api.GNBase
import com.welderia.smartcenter.utilities.NetworkUtils
import com.welderia.smartcenter.utilities.app.isDebugBuild
import com.welderia.supertvcommunicator.VSChannelFromTV
import com.welderia.supertvcommunicator.VSSuperTVCommunicator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

object AiringRepo {

    private val mutableGuide = MutableLiveData<Map<DBCH, List<DBProgram>>>()
    val guide: LiveData<Map<DBCH, List<DBProgram>>>
        get() = mutableGuide

    private val mutableRecommendedEvents = MutableLiveData<List<DBProgram>>()
    val recommendedEvents: LiveData<List<DBProgram>>
        get() = mutableRecommendedEvents

    private val mutablePrimeTimeEvents = MutableLiveData<List<DBProgram>>()
    val primetimeEvents: LiveData<List<DBProgram>>
        get() = mutablePrimeTimeEvents

    /**
     * Prints any exception it receives and does nothing else, so a failed load leaves the outputs
     * as they were.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        println("Caught $exception")
    }

    val coroutineExceptionHandler get() = exceptionHandler

    var temp_programList_hack : List<DBProgram>? = null

    private val guideMap: LinkedHashMap<DBCH, List<DBProgram>> = LinkedHashMap()
    var guidePosition = Pair(0, 0)
    private val primetimeList: ArrayList<DBProgram> = ArrayList()
    private val recommendedList: ArrayList<DBProgram> = ArrayList()
    var primetimeEventsPosition = 0
    var recommendedEventsPosition = 0

    /**
     * DatabaseProvider is the initializer passed to lazy, so it runs once, on the first
     * getDatabase call; its result can be null, which is why every use goes through a ?. chain.
     */
    private val databaseLazy = lazy(DatabaseProvider)
    private fun getDatabase() = databaseLazy.value

    /**
     * initializeJob holds the current full load or refresh; parseChannelList waits for it to
     * finish before starting a new one.
     */
    var updateJob: Deferred<Unit>? = null
    var initializeJob: Deferred<Unit>? = null

    /**
     * The TV's MAC is appended to this prefix, so each TV keeps its own last-update time.
     */
    val KEY_LAST_CH_PR_TIME = "KEY_LAST_CH_PR_TIME"

    /**
     * Runs on GlobalScope and returns at once. It inserts the channel rows, then patches the TV
     * channel row with the same serviceRSN with the gn_id, logo and size.
     */
    internal fun saveChannels(tvMac: String, channels: List<DBCH>?) {
        GlobalScope.launch {
            if (channels.isNullOrEmpty()) return@launch
            getDatabase()?.chDao()?.insert(channels)
            for (channel in channels) {
                getDatabase()?.tvChannelDao()?.updatePatch(tvMac,
                    channel.serviceRSN,
                    channel.gn_id,
                    channel.logo,
                    channel.width,
                    channel.height
                )
            }
        }
    }

    /**
     * Runs on the calling thread. It deletes every stored TV channel for tvMac, then inserts one
     * CHFROMTV per parsed channel, with the last two fields left blank.
     */
    private fun replaceChannels(chList: List<VSChannelFromTV>, tvMac: String) {
        run {
            getDatabase()?.tvChannelDao()?.deleteAll(tvMac)
            for (channel in chList) {
                getDatabase()?.tvChannelDao()?.insert(CHFROMTV(
                    channel.getmGnId(),
                    tvMac,
                    channel.getmLogo(),
                    channel.serviceRSN,
                    channel.name,
                    channel.serviceHandle,
                    channel.onID,
                    channel.tsID,
                    channel.getsID(),
                    channel.type,
                    channel.networkName,
                    "",
                    ""
                ))
            }
        }
    }

    /**
     * Merges a batch into the guide and tops up the prime-time and recommended lists to at most 30
     * entries each. For example, with 25 prime-time entries and 8 new ones that qualify, only the
     * first 5 are added, and later calls add none until reset.
     */
    internal fun appendToOutputs(map: Map<DBCH, List<DBProgram>>?) {
        if (isDebugBuild(this))
            Log.d("AiringRepo", "appendToOutputs ${map?.size}")
        if (map.isNullOrEmpty()) return
        // guide
        guideMap.putAll(map)
        // A copy is posted, so observers on the main thread never read a map that is still being
        // filled. For a channel that is already present, putAll replaces its programs.
        mutableGuide.postValue(LinkedHashMap(guideMap))
        // prime time events
        val allPrograms = map.values.flatten()
        if (primetimeList.size < 30) {
            val primetimeLeftPlace = 30 - primetimeList.size
            val filtered = allPrograms.filter {
                isPrimeTimeToday(it)
            }
            val part = try { filtered.take(primetimeLeftPlace) } catch (ignored: Exception) { filtered }
            primetimeList.addAll(part)
            mutablePrimeTimeEvents.postValue(ArrayList(primetimeList))
        }
        // recommended events
        if (recommendedList.size < 30) {
            val recommendedLeftPlace = 30 - recommendedList.size
            // The ordering comes from appendToOutputsComparator, and only the first
            // recommendedLeftPlace programs of this batch are kept.
            var sorted = allPrograms.sortedWith(appendToOutputsComparator())
            sorted = try { sorted.take(recommendedLeftPlace) } catch (ignored: Exception) { sorted }
            recommendedList.addAll(sorted)
            mutableRecommendedEvents.postValue(ArrayList(recommendedList))
        }
    }

    /**
     * Clears the accumulators and positions but posts nothing, so observers keep the old values
     * until the next post.
     */
    private fun reset() {
        guideMap.clear()
        guidePosition = Pair(0, 0)
        primetimeList.clear()
        recommendedList.clear()
        primetimeEventsPosition = 0
        recommendedEventsPosition = 0
    }

    /**
     * A missing key reads as 0, so a TV that was never updated is always due. Last update at
     * 1,000,000 ms and now 1,900,001 ms gives 900,001, which is due; a gap of exactly 900,000 is
     * not.
     */
    private fun isUpdateDue(context: Context, tvMac: String, now: Long): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // more than 15 minutes since the last update
        return now - sharedPref.getLong(KEY_LAST_CH_PR_TIME + tvMac, 0L) > 900000
    }

    // true when the program starts today between 20:00 and 22:59
    private fun isPrimeTimeToday(program: DBProgram): Boolean {
        val eyeqTimeUtil = EyeqTimeUtil(program)
        val startTimeStr = eyeqTimeUtil.getStartTime()
        // Only the first two characters are tested: "20", "21" and "22" pass, while "19" and "23"
        // fail.
        if (startTimeStr[0] == '2' &&
            (startTimeStr[1] == '0' || startTimeStr[1] == '1' || startTimeStr[1] == '2')) {
            val eventDate = eyeqTimeUtil.getStartDate()
            // The event date must be in the same dd/MM/yyyy form, in the device time zone, to
            // match today's date.
            val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            sdf.timeZone = TimeZone.getDefault()
            if (eventDate == sdf.format(Date()))
                return true
        }
        return false
    }

    /**
     * Runs on GlobalScope. For each channel it deletes the stored programs with that gn_id and
     * then inserts the new list, so a channel mapped to an empty list ends up with no programs.
     */
    internal fun saveProgramMap(result: Map<DBCH, List<DBProgram>>?) {
        GlobalScope.launch {
            if (result == null) return@launch
            for (channel in result) {
                val channelProgram = channel.key
                val programs = channel.value
                getDatabase()?.programDao()?.deleteAll(channelProgram.gn_id)
                getDatabase()?.programDao()?.insert(programs)
            }
        }
    }

    private fun saveLastUpdateTime(context: Context, tvMac: String, now: Long) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        with(sharedPref.edit()) {
            putLong(KEY_LAST_CH_PR_TIME + tvMac, now)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            apply()
        }
    }

    internal suspend fun loadChannels(
        context: Context,
        channelList: String,
        tvMac: String,
        clear: Boolean
    ): Unit {
        // A list that cannot be parsed ends the load before anything is deleted.
        val tvChannels = VSSuperTVCommunicator.getInstance().parseGetActiveChannelListResponse(channelList) ?: return

        // replace channels
        replaceChannels(tvChannels, tvMac)
        if (clear) reset()
        // The channel rows for this TV are removed here; saveChannels adds them back one chunk at
        // a time.
        getDatabase()?.chDao()?.deleteAll(tvMac)

        val chunkSize = 10
        val start = System.currentTimeMillis()
        Log.d("doParseChannelList", "start @ $start, chunkSize: $chunkSize")

        val chunks = tvChannels.chunked(chunkSize)
        // Chunks of 10 run one after another, because each job is joined before the next starts.
        // When not clearing, a 10 ms pause follows each chunk. Each job is a child of this load,
        // so cancelling the load cancels it too.
        for (chunk in chunks) {
            val job = CoroutineScope(coroutineContext + Dispatchers.IO).launch {
                // download the channels & save them to database
                val result = EyeqUtil.downloadChannels(context, tvMac, chunk)
                // The download result can be null; saveChannels then stores nothing, and the same
                // null goes on to downloadPrograms.
                saveChannels(tvMac, result)
                // download programs for these channels & save them to database
                val programMap: Map<DBCH, List<DBProgram>>? = EyeqUtil.downloadPrograms(context, result)
                saveProgramMap(programMap)
                // The outputs are filled only on a full reload, right after reset, so they are
                // never appended on top of old data; a cancelled load appends nothing.
                ensureActive()
                if (clear) appendToOutputs(programMap)
            }
            job.join()
            if (!clear) delay(10)
        }
        Log.d("doParseChannelList", "took ${System.currentTimeMillis() - start}")
        // Reached only when every chunk finished: in a cancelled load, join, delay or ensureActive
        // throws first, so the time is not recorded.
        saveLastUpdateTime(context, tvMac, System.currentTimeMillis())
    }

    internal suspend fun refreshGuide(context: Context, tvMac: String) {
        // we will try to get a fresh GNBase ID here
        if (NetworkUtils.hasInternetConnected(context))
            // The returned ID is not used here.
            GNBase().getUserID()

        // get TV with tvMac
        val dbTV = getDatabase()?.tvDao()?.getTV(tvMac)
        // channels
        val channels: List<DBCH> = getDatabase()?.chDao()?.getAll(tvMac) ?: listOf()
        // Stored programs are posted first, so the guide shows cached data before any download.
        if (channels.isNotEmpty()) {
            val programsMap = getDatabase()?.programDao()?.getAll(channels)
            appendToOutputs(programsMap)

            if (!NetworkUtils.hasInternetConnected(context)) return
            if (isUpdateDue(context, tvMac, System.currentTimeMillis()).not()) {
                // skip when the map already has channels
                if (programsMap?.values?.isNotEmpty() == true) {
                    return
                }
            }

            // update database
            val updateJobs = arrayListOf<Job>()
            // Unlike the chunks in loadChannels, these jobs start together and run in parallel.
            // Each has a new scope, so none is a child of the caller.
            for (chList in channels.chunked(10)) {
                updateJobs.add(CoroutineScope(Dispatchers.IO).launch {
                    val updatedMap = EyeqUtil.downloadPrograms(context, chList)
                    // saveProgramMap starts its own coroutine, so joinAll waits for the downloads
                    // but not for the database writes.
                    saveProgramMap(updatedMap)
                })
            }
            updateJobs.joinAll()
            saveLastUpdateTime(context, tvMac, System.currentTimeMillis())
        } else if (dbTV != null && NetworkUtils.hasInternetConnected(context)) {
            // when channel list is NULL, we do not download anything
            // refresh channels from the TV's channel list
            if (dbTV.channel_list != "NULL")
                // clear is true, so the outputs are reset and then filled from the downloads.
                loadChannels(context, dbTV.channel_list, tvMac, true)
        }
    }

    /**
     * Returns once the job is started; it does not wait for the check or for the load.
     */
    suspend fun parseChannelList(context: Context, channelList: String, tvMacAddress: String) {

        if (!NetworkUtils.hasInternetConnected(context)) {
            Log.d("AiringRepo", "no internet connection")
            return
        }

        updateJob = CoroutineScope(Dispatchers.IO).async(exceptionHandler) {
            // count channels of this TV
            val countOfChannels = getDatabase()?.chDao()?.count(tvMacAddress)
            // has changed?
            val currentChannelList = VSSuperTVCommunicator.getInstance().getTV()?.channelList
            // A reload happens when the stored list string differs from the new one, or when the
            // database holds zero channels for this TV. A null count with an unchanged list does
            // nothing.
            if (currentChannelList != channelList || (countOfChannels != null && countOfChannels == 0)) {
                // update channel list
                getDatabase()?.tvDao()?.updateChannelList(tvMacAddress, channelList)
                VSSuperTVCommunicator.getInstance().getTV()?.channelList = channelList
                // update job -> finish it
                updateJob?.cancel()
                updateJob = null
                // create a new loading channel job, which updateAllPrograms cancels
                (initializeJob ?: kotlinx.coroutines.CompletableDeferred(Unit)).invokeOnCompletion {
                    initializeJob = CoroutineScope(Dispatchers.IO).async(exceptionHandler) {
                        // Outputs are cleared only when the TV had no stored channels; a changed
                        // list on a TV that has channels reloads the database without touching the
                        // outputs.
                        loadChannels(context, channelList, tvMacAddress, countOfChannels == 0)
                    }
                }
            }
        }
    }

    /**
     * Cancels both jobs, empties the outputs and posts the empty copies so observers clear at
     * once. It then starts refreshGuide as the new initializeJob, which a later parseChannelList
     * will wait for.
     */
    fun updateAllPrograms(context: Context, mac: String) {
        Log.d("AiringRepo", "updateAllPrograms")
        // go ahead and cancel the current jobs
        updateJob?.cancel()
        updateJob = null
        initializeJob?.cancel()
        initializeJob = null
        // reset variables
        reset()
        // post values (which are empty)
        mutableGuide.postValue(LinkedHashMap(guideMap))
        mutablePrimeTimeEvents.postValue(ArrayList(primetimeList))
        mutableRecommendedEvents.postValue(ArrayList(recommendedList))
        // refresh the channels
        initializeJob = CoroutineScope(Dispatchers.IO).async(exceptionHandler) {
            refreshGuide(context, mac)
        }
    }
}
