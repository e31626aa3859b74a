package com.welderia.smartcenter.dlna

import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.welderia.entity.VSMediaItem
import com.welderia.http.MediaServerServiceImpl
import com.welderia.smartcenter.R
import com.welderia.smartcenter.data.db_entities.DBTV
import com.welderia.smartcenter.presentation.MirrorActivity
import com.welderia.smartcenter.presentation.MusicShareActivity
import com.welderia.smartcenter.presentation.MusicShareHelper
import com.welderia.smartcenter.presentation.TVEstablisher
import com.welderia.smartcenter.testing.AppState
import com.welderia.smartcenter.testing.StandIns
import com.welderia.smartcenter.utilities.isTVActive
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.jupnp.support.model.TransportState
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWifiInfo

/** The phone's media store as the share screens query it: rows of column values; a picked URI gives the first row. */
class MediaRows : ContentProvider() {
    /**
     * The rows live in the companion so the provider instance Robolectric creates and the test
     * code share one list. Each pick and each setUp clears it first.
     */
    companion object {
        val rows = ArrayList<Map<String, Any>>()
    }

    /**
     * With no selection every row is returned, as for a gallery listing. With a selection, only
     * rows whose _data equals the first argument are kept. For example, args [".../b.jpg"] yields
     * just that file's row. Each row is laid out in projection order, with null for any column the
     * row does not have.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply {
            rows.filter { selection == null || it["_data"] == args!![0] }.forEach { row -> addRow(projection!!.map { row[it] }) }
        }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    /**
     * Writes are ignored: insert returns null and delete or update report 0 rows, since the
     * screens only read.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** MirrorActivity's image, video and music sharing to the TV's renderer (the renderer stand-in) from the app's media server. */
@RunWith(RobolectricTestRunner::class)
class MediaShareTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for every test, so each test gets its own temporary directory,
     * and tearDown deletes it.
     */
    private val dir: File = Files.createTempDirectory("media").toFile()
    private lateinit var mirror: ActivityController<MirrorActivity>
    /**
     * Stays null unless a test calls serve. tearDown destroys the service only when it was
     * started.
     */
    private var server: ServiceController<MediaServerServiceImpl>? = null

    @Before
    fun setUp() {
        StandIns.start()
        AppState.reset()
        // The renderer is stopped at the start, so the state checks in each test begin from a
        // stopped renderer.
        StandIns.renderer.stop()
        Robolectric.setupContentProvider(MediaRows::class.java, "media")
        MediaRows.rows.clear()
        // Fakes a Wi-Fi connection whose address is 127.0.0.1. assertFetched expects the
        // renderer's requests to go to that loopback host.
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"))
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        val mac = StandIns.tv.mac
        TVEstablisher.start(DBTV(mac, "Living Room", "127.0.0.1", StandIns.tv.commandPort, mac, "MB90", "MB90", null, 1, false))
        // The activity is built only once a TV is active, and setUp then waits until a renderer
        // device is selected. Every test relies on both.
        await { isTVActive() }
        mirror = Robolectric.buildActivity(MirrorActivity::class.java).setup()
        await { MusicShareHelper.selectedDevice != null }
    }

    @After
    fun tearDown() {
        mirror.pause().stop().destroy()
        server?.destroy()
        dir.deleteRecursively()
    }

    /**
     * Polls for up to 10 s of wall time. Each round advances the main looper 10 ms of virtual time
     * and sleeps 20 ms of real time, so background threads can progress. It fails with "timed
     * out". A final idle runs whatever the condition's change posted.
     */
    private fun await(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps a share button of the hub and grants the storage permission it asks for (once granted, it asks no more). */
    private fun tap(button: Int) {
        // Permission requests are compared by identity. If the last request object is unchanged,
        // the button did not ask, because the permission was already granted. Otherwise the shadow
        // grants it and the activity receives a granted result.
        val before = shadowOf(mirror.get()).lastRequestedPermission
        mirror.get().findViewById<View>(button).performClick()
        val asked = shadowOf(mirror.get()).lastRequestedPermission
        if (asked === before) return
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        mirror.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    }

    /** Picks the file in the picker the button opens; returns the fragment that shows it. */
    private fun pick(button: Int, file: File): Fragment {
        MediaRows.rows.clear()
        // Exactly one row describes the picked file: its path and a duration of 120000 ms, which
        // is two minutes.
        MediaRows.rows += mapOf("_data" to file.path, "duration" to "120000")
        tap(button)
        // The button opens the picker with startActivityForResult. Its own intent is passed back,
        // so the result reaches the request that opened it.
        val picker = shadowOf(mirror.get()).nextStartedActivityForResult
        shadowOf(mirror.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/file/1")))
        shadowOf(Looper.getMainLooper()).idle()
        // The picked file is shown by the fragment placed in mediaLayout, and it is returned for
        // the caller to drive.
        return mirror.get().supportFragmentManager.findFragmentById(R.id.mediaLayout)!!
    }

    /** Runs the media server the screen started (Robolectric does not run started services). */
    private fun serve() {
        // Takes started services in order until one targets MediaServerServiceImpl. Services
        // before it are consumed and skipped. If none is found, first throws
        // NoSuchElementException.
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == MediaServerServiceImpl::class.java.name }
        // The command is delivered with flags 0 and start id 1.
        server = Robolectric.buildService(MediaServerServiceImpl::class.java, intent).create().startCommand(0, 1)
    }

    private fun assertFetched(file: File) {
        val fetch = StandIns.renderer.fetches().last()
        assertTrue(fetch.url, fetch.url.matches(Regex("http://127\\.0\\.0\\.1:\\d+/" + Regex.escape(file.name))))
        assertEquals(200, fetch.status)
        // The status must be 200 and the body must match the file byte for byte.
        assertArrayEquals(file.readBytes(), fetch.body)
    }

    @Test
    fun sendingAnImageMakesTheRendererFetchThatFile() {
        // a.png sits beside the picked file, so assertFetched shows that the renderer fetched
        // b.jpg and not some other file in the folder.
        File(dir, "a.png").writeText("other image")
        val picked = File(dir, "b.jpg").apply { writeText("picked image") }
        val view = pick(R.id.image_share, picked).requireView()
        serve()
        await { view.findViewById<View>(R.id.gallery).visibility == View.VISIBLE }
        // The same load_video_to_tv button sends images as well as videos.
        view.findViewById<View>(R.id.load_video_to_tv).performClick()
        // load_video_to_phone becoming visible is what marks the send as done before the renderer
        // is checked.
        await { view.findViewById<View>(R.id.load_video_to_phone).visibility == View.VISIBLE }
        assertEquals("PLAYING", StandIns.renderer.state())
        assertFetched(picked)
    }

    @Test
    fun videoPlayPauseAndVolumeReachTheRendererAndItsStateComesBack() {
        val picked = File(dir, "clip.mp4").apply { writeText("picked video") }
        val view = pick(R.id.video_share, picked).requireView()
        serve()
        await { view.findViewById<View>(R.id.gallery).visibility == View.VISIBLE }
        view.findViewById<View>(R.id.load_video_to_tv).performClick()
        // The renderer's state, position and volume come back: the ticker shows the time left, the volume bar its level.
        val left = view.findViewById<TextView>(R.id.video_item_duration_end)
        // The picked video lasts 120000 ms, which is 00:02:00. Once playback has started, the time
        // left shown reads 00:01:xx.
        await { left.text.startsWith("00:01:") }
        assertFetched(picked)
        val volume = view.findViewById<SeekBar>(R.id.video_volume_seek_bar)
        assertTrue(volume.isEnabled)
        assertEquals(StandIns.renderer.volume(), volume.progress)

        view.findViewById<View>(R.id.imageVideoPauseButton).performClick()
        // The pause is confirmed on the app's renderer controller. The play that follows is
        // confirmed on the renderer itself. Both also reach the TV as button commands.
        await { MusicShareHelper.rendererController!!.rendererState == TransportState.PAUSED_PLAYBACK }
        view.findViewById<View>(R.id.imageVideoPlayButton).performClick()
        await { StandIns.renderer.state() == "PLAYING" }
        assertTrue(StandIns.tv.commands().containsAll(listOf("BUTTON_PAUSE", "BUTTON_PLAY")))

        // A down and an up at the bar's right edge, x = width, move it to its top value. The
        // renderer's volume is then expected to reach 100.
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            volume.dispatchTouchEvent(MotionEvent.obtain(time, time, action, volume.width.toFloat(), 1f, 0))
        }
        await { StandIns.renderer.volume() == 100 }
    }

    @Test
    fun aPickedFileOfARefusedFormatShowsTheFormatError() {
        // A gif image and a wmv video are each expected to open the dialog tagged
        // DLNA_FORMAT_ERROR in the fragment's child manager, showing state_dlna_format_error.
        for ((button, name) in listOf(R.id.image_share to "photo.gif", R.id.video_share to "clip.wmv")) {
            val fragment = pick(button, File(dir, name).apply { writeText("x") })
            val dialog = (fragment.childFragmentManager.findFragmentByTag("DLNA_FORMAT_ERROR") as DialogFragment).dialog!!
            assertEquals(app.getString(R.string.state_dlna_format_error), dialog.findViewById<TextView>(android.R.id.message).text.toString())
        }
    }

    @Test
    fun sendingWithNoRendererShowsTheErrorAndEndsTheProgressAndItsTimeout() {
        // selectedDevice is shared static state. It is saved here and restored in finally, so
        // tearDown and any later code see the renderer again even if an assertion fails.
        val renderer = MusicShareHelper.selectedDevice
        try {
            for ((button, name, error) in listOf(Triple(R.id.image_share, "a.jpg", "DLNA_IMAGE_ERROR"), Triple(R.id.video_share, "clip.mp4", "DLNA_VIDEO_ERROR"))) {
                val fragment = pick(button, File(dir, name).apply { writeText("x") })
                await { fragment.requireView().findViewById<View>(R.id.gallery).visibility == View.VISIBLE }
                // The device is cleared only after the gallery shows, so the pick itself still
                // sees a renderer and only the send finds none.
                MusicShareHelper.selectedDevice = null
                fragment.requireView().findViewById<View>(R.id.load_video_to_tv).performClick()
                // Advances 61 s of virtual time so any timeout still pending within that span
                // would fire. The test then expects the error dialog, no TIMEOUT dialog and no
                // progress dialog left showing.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
                assertNotNull(fragment.childFragmentManager.findFragmentByTag(error))
                assertNull(fragment.childFragmentManager.findFragmentByTag("TIMEOUT"))
                assertTrue(ShadowDialog.getShownDialogs().none { it is ProgressDialog && it.isShowing })
            }
        } finally {
            MusicShareHelper.selectedDevice = renderer
        }
    }

    @Test
    fun eachVideoOfTheGalleryHasItsOwnDuration() {
        val picked = File(dir, "clip.mp4").apply { writeText("picked video") }
        val other = File(dir, "other.mp4").apply { writeText("other video") }
        // Two rows are added: the picked clip and another video with its own duration. The
        // gallery's query has no selection, so it lists both.
        MediaRows.rows += listOf(mapOf("_data" to picked.path, "duration" to "120000"), mapOf("_data" to other.path, "duration" to "300000"))
        tap(R.id.video_share)
        shadowOf(mirror.get()).receiveResult(shadowOf(mirror.get()).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/file/1")))
        shadowOf(Looper.getMainLooper()).idle()
        val gallery = mirror.get().supportFragmentManager.findFragmentById(R.id.mediaLayout)!!.requireView().findViewById<AdapterView<*>>(R.id.gallery)
        await { gallery.visibility == View.VISIBLE }
        val durations = (0 until gallery.adapter.count).map { gallery.adapter.getItem(it) as VSMediaItem }.associate { it.title to it.duration }
        // Each item keeps the duration of its own row: 120000 for clip.mp4 and 300000 for
        // other.mp4, not the picked file's duration for both.
        assertEquals(mapOf("clip.mp4" to "120000", "other.mp4" to "300000"), durations)
    }

    @Test
    fun musicStartPlaysTheChosenSongOnTheRenderer() {
        val songs = listOf("Alpha", "Bravo").map { File(dir, "$it.mp3").apply { writeText("song $it") } }
        // Each song gets _id 0 and 1, a title without extension, its path, 180000 ms and
        // audio/mpeg.
        songs.forEachIndexed { i, song ->
            MediaRows.rows += mapOf("_id" to i, "title" to song.nameWithoutExtension, "_data" to song.path, "duration" to "180000", "mime_type" to "audio/mpeg")
        }
        tap(R.id.music_share)
        // music_share starts MusicShareActivity with a plain startActivity, so the test builds
        // that activity from the intent it recorded.
        val music = Robolectric.buildActivity(MusicShareActivity::class.java, shadowOf(mirror.get()).nextStartedActivity).setup()
        serve()
        val list = music.get().findViewById<RecyclerView>(R.id.music_list)
        await { list.childCount == 2 }
        // Child 1 is the Bravo row, so the renderer must then fetch songs[1].
        list.getChildAt(1).performClick()
        await { StandIns.renderer.state() == "PLAYING" }
        assertFetched(songs[1])
        // tearDown ends only the mirror activity, so this test ends the one it built itself.
        music.pause().stop().destroy()
    }
}
