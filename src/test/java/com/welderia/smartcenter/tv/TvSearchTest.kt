package com.welderia.smartcenter.tv

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager2.widget.ViewPager2
import com.welderia.smartcenter.R
import com.welderia.smartcenter.data.database.TVDataBase
import com.welderia.smartcenter.data.db_entities.DBTV
import com.welderia.smartcenter.domain.settings.tv.TvSettingsOrchestrator
import com.welderia.smartcenter.presentation.MainActivity
import com.welderia.smartcenter.presentation.SetupActivity
import com.welderia.smartcenter.presentation.SplashActivity
import com.welderia.smartcenter.presentation.TVDetectActivity
import com.welderia.smartcenter.presentation.TVEstablisher
import com.welderia.smartcenter.testing.AppState
import com.welderia.smartcenter.testing.StandIns
import com.welderia.standins.tv.TvStandIn
import com.welderia.supertvcommunicator.MB100TV
import com.welderia.supertvcommunicator.TV
import com.welderia.supertvcommunicator.TVDetectionListener
import com.welderia.supertvcommunicator.VSSuperTVCommunicator
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Finding the TV stand-in, from TVDetectActivity and from the setup flow, and connecting to it. */
@RunWith(RobolectricTestRunner::class)
class TvSearchTest {
    private val tv = StandIns.start().tv

    @Before
    fun reset() = AppState.reset()

    @Test
    fun searchListsTheStandInWithNameMacAndPortOfItsReply() {
        val activity = Robolectric.buildActivity(TVDetectActivity::class.java).setup().get()
        val list = awaitTvList(activity)
        val found = list.adapter.getItem(0) as TV
        assertEquals(tv.name + " SmartTV", found.name)
        assertEquals(tv.mac, found.macAddress)
        assertEquals(tv.commandPort, found.port)
        // getView with a null convertView builds a fresh row, which must show the TV's name and,
        // somewhere in its address text, the MAC.
        val row = list.adapter.getView(0, null, list)
        assertEquals(found.name, row.findViewById<TextView>(R.id.tv_search_item_name).text.toString())
        assertTrue(row.findViewById<TextView>(R.id.tv_search_item_address).text.contains(tv.mac))
    }

    @Test
    fun setupConnectsTheTvFoundAndTheNextStartOpensTheMainScreen() {
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        idle()
        // The pager is moved straight to page 2 before start_button is pressed; idle() runs the
        // click's posted work before next_button is pressed, and the test then waits for the
        // search list to fill.
        setup.findViewById<ViewPager2>(R.id.view_pager).currentItem = 2
        setup.findViewById<View>(R.id.start_button).performClick()
        idle()
        setup.findViewById<View>(R.id.next_button).performClick()
        val list = awaitTvList(setup)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
        assertTrue(tv.awaitCommand("CONNECT", 5000))
        awaitConnected()
        // The connection is kept for the next start: the MAC as the last connected TV in settings,
        // and the TV's database row marked active.
        assertEquals(tv.mac, TvSettingsOrchestrator.getInstance(setup).lastTvConnectedMacAddress)
        assertTrue(TVDataBase.getInstance(setup).tvDao().getTV(tv.mac).isActive)
        setup.findViewById<View>(R.id.next_button).performClick()
        assertTrue(setup.isFinishing)

        // The next start: TheApp reconnects the last TV, the splash opens the main screen.
        VSSuperTVCommunicator.getInstance().doCleanup()
        // Commands are cleared so the awaitCommand below matches only the CONNECT sent by the
        // reconnect, not the one from setup.
        tv.clearCommands()
        // Initialising TVEstablisher with the application reconnects the TV that setup stored.
        TVEstablisher.init(RuntimeEnvironment.getApplication())
        assertTrue(tv.awaitCommand("CONNECT", 5000))
        awaitConnected()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advances the main looper's clock by 3 s, so work the splash posts with a delay of up to
        // that runs before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun backFromTheSearchReconnectsTheFirstStoredTv() {
        // The database is empty after the reset, so a stored TV is inserted for back from the
        // search to reconnect.
        TVDataBase.getInstance(RuntimeEnvironment.getApplication()).tvDao().insert(DBTV(tv.mac, "Living Room",
                "127.0.0.1", tv.commandPort, tv.mac, null, "MB90", null, 0, false))
        val activity = Robolectric.buildActivity(TVDetectActivity::class.java).setup().get()
        idle()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertTrue(tv.awaitCommand("CONNECT", 5000))
        awaitConnected()
    }

    @Test
    fun repliesTooShortWithAWrongPrefixOrNoPortNumberFindNoTv() {
        // The replies fail in turn: only the prefix; stopping after the MAC; the prefix xvr_; "-"
        // where the port belongs. Only the last has all nine space-separated fields, with the name
        // Good as the eighth, so only "Good SmartTV" is found.
        val replies = listOf("vr_tv_query_rsp", "vr_tv_query_rsp 4950 MB90 02:00:5e:10:00:08",
                "xvr_tv_query_rsp 4950 MB90 02:00:5e:10:00:09 0 0 1 Wrong 1.0",
                "vr_tv_query_rsp - MB90 02:00:5e:10:00:0b 0 0 1 NoPort 1.0",
                "vr_tv_query_rsp 4950 MB90 02:00:5e:10:00:0a 0 0 1 Good 1.0")
        // A second TV on 127.0.0.2 answers the query with the replies above, the good one last.
        val other = DatagramSocket(InetSocketAddress("127.0.0.2", 4950))
        thread(isDaemon = true) {
            val query = DatagramPacket(ByteArray(64), 64)
            other.receive(query)
            for (r in replies) other.send(DatagramPacket(r.toByteArray(), r.length, query.socketAddress))
        }
        // Closing the socket in finally also ends the thread's blocking receive if no query ever
        // came.
        val found = try { searchWithQueryTo("127.0.0.2") } finally { other.close() }
        assertEquals(listOf("Good SmartTV"), found.map { it.name })
    }

    /** A DIAL TV that the ARP table doesn't list keeps the MAC it reports as its Wake-on-LAN MAC. */
    @Test
    fun aDialTvIsFoundWithItsReportedMacToWake() {
        val dial = TvStandIn().apply { model = "MB130"; mac = "02:00:5e:10:00:0c"; queryPort = 0 }.start()
        // the query goes where no TV answers, so only the DIAL TV is found
        val found = try { searchWithQueryTo("127.0.0.2") } finally { dial.stop() }
        // single() fails unless exactly one TV was found, and the cast fails unless it is an
        // MB100TV.
        assertEquals(dial.mac, (found.single() as MB100TV).activeMAC)
    }

    /** Searches with the query sent to [broadcast] until a TV is found; returns the TVs found. */
    private fun searchWithQueryTo(broadcast: String): List<TV> {
        val found = ArrayList<TV>()
        System.setProperty("smartcenter.tv.broadcast", broadcast)
        try {
            VSSuperTVCommunicator.getInstance().startTVSearch(object : TVDetectionListener {
                override fun onTvDetectionStarted() {}
                override fun onTVFound(tv: TV) { found.add(tv) }
                override fun onTvDetectionStopped(userInitiated: Boolean) {}
            })
            // waitFor returns at the first TV found; idle() then runs whatever is already posted
            // to the main looper before the search is stopped.
            waitFor { found.isNotEmpty() }
            idle()
        } finally {
            VSSuperTVCommunicator.getInstance().stopTVSearch()
            System.setProperty("smartcenter.tv.broadcast", "127.0.0.1")
        }
        return found
    }

    private fun awaitTvList(activity: Activity): ListView {
        // The ?. calls and ?: 0 keep polling while the list is not yet in the layout or has no
        // adapter.
        waitFor { (activity.findViewById<ListView>(R.id.tv_search_list)?.adapter?.count ?: 0) > 0 }
        return activity.findViewById(R.id.tv_search_list)
    }

    private fun awaitConnected() = waitFor { TVEstablisher.connectingMacAddress == null }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!condition()) {
            // The deadline is checked before each sleep, so a condition that is still false after
            // 8 s fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
            idle()
        }
    }
}
