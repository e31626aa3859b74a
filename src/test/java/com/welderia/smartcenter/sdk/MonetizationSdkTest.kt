/*
 * Tests the bundled monetization SDK running inside the app: AppDataSynchronizer posting ring logs
 * to StandIns.campaign, CampaignService fetching campaign media, VideoDownloaderStarter running
 * again after a failed pass, and a banner request. Helpers write rows straight into the SDK's
 * SQLite database, reached through General.app().dbManager, so each test sets its campaign and log
 * state before it calls an SDK class's run() on the test thread. Results are read from the posts
 * StandIns.campaign recorded, the database tables, shared preferences and the files under
 * AppUtil's paths.
 */
package com.welderia.smartcenter.sdk

import android.app.Application
import android.content.ContentValues
import android.database.sqlite.SQLiteException
import android.net.ConnectivityManager
import android.os.Looper
import android.util.Log
import android.widget.LinearLayout
import com.vv.monetizationsdk.media.VideoDownloaderStarter
import com.vv.monetizationsdk.services.AppDataSynchronizer
import com.vv.monetizationsdk.services.CampaignService
import com.vv.monetizationsdk.util.AppUtil
import com.vv.monetizationsdk.util.General
import com.vv.monetizationsdk.util.RPSDK
import com.welderia.smartcenter.R
import com.welderia.smartcenter.presentation.MicrophoneActivity
import com.welderia.smartcenter.testing.AppState
import com.welderia.smartcenter.testing.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MonetizationSdkTest {
    /**
     * campaign is the object whose posts, media and stoppedCampaigns the tests set and inspect. db
     * is a getter, read after setUp.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private val db get() = General.app().dbManager
    private val campaign = StandIns.campaign

    @Before
    fun setUp() {
        StandIns.start()
        AppState.reset()
    }

    private fun storeCampaign(id: String, vararg columns: Pair<String, String>) {
        // Inserts a campaign_details row with campaign_id plus any column/value pairs given.
        // SQLiteDatabase.insert returns -1 instead of throwing when the row can't be written, so a
        // misspelt column shows up only in later assertions.
        val values = ContentValues().apply { put("campaign_id", id); columns.forEach { put(it.first, it.second) } }
        db.writableDatabase.insert("campaign_details", null, values)
    }

    /**
     * One ring log with fixed values that the sync test checks field by field: campaign type "2",
     * price "25" by default, call time 1234 and sync code "7".
     */
    private fun storeLog(campaignId: String, price: String = "25") =
        db.insertCampaignRingLogTest("3.10.0", "main", campaignId, "2", price, 1234L, "7", "shown")

    /**
     * ret 0 is what a successful run leaves; the offline test below expects -1. ring_log_id "1" is
     * the row id of the only log. Once the post is sent the log table must be empty, and the three
     * point counts from the server are stored as strings in existedPoints.
     */
    @Test
    fun syncPostsEachLogMarksItSyncedAndKeepsThePoints() {
        storeLog("501")
        val sync = AppDataSynchronizer(app, "test")
        sync.run()

        assertEquals(0, sync.ret)
        val post = campaign.posts.last()
        assertEquals("501", post["campaign_id"])
        assertEquals("2", post["campaign_type_id"])
        assertEquals("25", post["campaign_price"])
        assertEquals("7", post["sync_code"])
        assertEquals("1234", post["local_call_time"])
        assertEquals("1", post["ring_log_id"])
        assertEquals(app.packageName, post["package_name"])
        assertTrue(db.campaignLog.isEmpty())
        val points = app.getSharedPreferences("existedPoints", 0)
        assertEquals(campaign.userBalance.toString(), points.getString("existedPointsCount", null))
        assertEquals(campaign.userExpPts.toString(), points.getString("existedExpPointsCount", null))
        assertEquals(campaign.userNextLevelExpPts.toString(), points.getString("nextLevelExpPoints", null))
    }

    /**
     * The campaign has a downloaded video file on disk. When the server lists 502 as stopped, the
     * sync must delete both the row and the file. The id is removed from stoppedCampaigns in
     * finally so that later tests see the campaign as active.
     */
    @Test
    fun aCampaignTheServerStopsIsDeletedWithItsVideo() {
        storeCampaign("502", "video_name" to "502.mp4", "video_download_status" to "1")
        val video = AppUtil.videoFile("502.mp4").apply { writeText("video") }
        storeLog("502")
        campaign.stoppedCampaigns.add("502")
        try {
            AppDataSynchronizer(app, "test").run()
        } finally {
            campaign.stoppedCampaigns.remove("502")
        }

        assertNull(db.fetchCampaignDetailsByCampaignId("502"))
        assertFalse(video.exists())
    }

    /**
     * The app (General) starts CampaignService, which the manifest declares; its first pass fetches
     * each pending medium, syncs the logs, and the video pass logs that all campaigns are downloaded.
     */
    @Test
    fun theServiceTheAppStartsDownloadsPendingMediaAndSyncs() {
        // nextStartedService is the intent the app started when it was created. resolveService
        // returning non-null shows that the manifest declares the service.
        val intent = shadowOf(app).nextStartedService
        assertEquals(CampaignService::class.java.name, intent.component!!.className)
        assertNotNull(app.packageManager.resolveService(intent, 0))
        val media = "https://campaign.example/media/503"
        storeCampaign("503", "image_url" to "$media.png", "ringtone_url" to "$media.mp3",
            "video_url" to "$media.mp4", "video_name" to "503.mp4")
        // Image bytes are given so that the saved file can be compared byte for byte. For the
        // ringtone and the video, only their existence is checked.
        campaign.media["503.png"] = byteArrayOf(1, 2, 3)
        storeLog("503")

        val service = Robolectric.buildService(CampaignService::class.java, intent).create().startCommand(0, 1)
        try {
            val deadline = System.currentTimeMillis() + 20_000
            // Every condition must hold at once: both download flags set to "1", the campaign
            // listed as downloaded, its log synced away while a log for campaign 3625 is present,
            // and no sync in progress.
            fun done(): Boolean {
                val row = db.fetchCampaignDetailsByCampaignId("503")!!
                return row.imageDownloadStatus == "1" && row.ringtoneDownloadStatus == "1" &&
                    db.fetchCampaignDetailsDownloaded().any { it.campaignId == "503" } &&
                    db.campaignLog.let { logs -> logs.none { it.campaignId == "503" } && logs.any { it.campaignId == "3625" } } &&
                    !AppDataSynchronizer.isInProgress
            }
            // Polls for up to 20 s of real time and never idles the main looper, so the work it
            // waits for has to run off the main thread.
            while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertTrue(done())
        } finally {
            // Destroys the service even when the wait failed, so it does not keep running into
            // later tests.
            service.destroy()
        }
        assertEquals(listOf<Byte>(1, 2, 3), AppUtil.mediaFile(app, "images", "503").readBytes().toList())
        assertTrue(AppUtil.mediaFile(app, "ringtones", "503").isFile)
        assertTrue(AppUtil.videoFile("503.mp4").isFile)
    }

    /** A video pass whose database calls fail still lets the next pass run. */
    @Test
    fun aVideoPassThatFailsLetsTheNextOneRun() {
        // Renaming campaign_details makes the pass's queries throw SQLiteException. The table is
        // renamed back in finally. The second run must then finish and write the 3625 log, so the
        // failed pass cannot stop it.
        db.writableDatabase.execSQL("ALTER TABLE campaign_details RENAME TO held")
        try {
            assertThrows(SQLiteException::class.java) { VideoDownloaderStarter(app, "test").run() }
        } finally {
            db.writableDatabase.execSQL("ALTER TABLE held RENAME TO campaign_details")
        }
        VideoDownloaderStarter(app, "test").run()
        assertTrue(db.campaignLog.any { it.campaignId == "3625" })
    }

    /**
     * Opening MicrophoneActivity requests a banner into micBanner. The request fails, as the debug
     * log from RPSDK containing "no fill" shows, and no child view is added.
     */
    @Test
    fun aBannerRequestFailsAndAddsNoView() {
        val activity = Robolectric.buildActivity(MicrophoneActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(ShadowLog.getLogsForTag(RPSDK::class.java.name).any { it.type == Log.DEBUG && "no fill" in it.msg })
        assertEquals(0, activity.findViewById<LinearLayout>(R.id.micBanner).childCount)
    }

    /**
     * With no active network, the sync must return -1 before posting. The post count stays the
     * same and the stored log is kept.
     */
    @Test
    fun offlineTheSyncQuitsWithoutPosting() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        storeLog("504")
        val posts = campaign.posts.size
        val sync = AppDataSynchronizer(app, "test")
        sync.run()

        assertEquals(-1, sync.ret)
        assertEquals(posts, campaign.posts.size)
        assertEquals(1, db.campaignLog.size)
    }
}
