/*
 * Drives the Profile tab of MainActivity under Robolectric and checks both the screen and the Room
 * database behind it. Each test opens the tab through the bottom navigation, taps a row of the
 * settings RecyclerView, and waits for the expected fragment, view or database row with idleUntil,
 * which advances the paused main looper between real-time sleeps. setUp calls StandIns.start and
 * AppState.reset before every test, and the tests that need a TV first connect through
 * TVEstablisher to StandIns.tv on the loopback address. The last test binds the two list adapters
 * directly, without a RecyclerView, to check how a recycled row is reset.
 */
package com.welderia.smartcenter.profile

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.welderia.smartcenter.R
import com.welderia.smartcenter.data.database.TVDataBase
import com.welderia.smartcenter.data.db_entities.CHFROMTV
import com.welderia.smartcenter.data.db_entities.DBFirebaseNotification
import com.welderia.smartcenter.data.db_entities.DBTV
import com.welderia.smartcenter.domain.entities.UserTv
import com.welderia.smartcenter.presentation.MainActivity
import com.welderia.smartcenter.presentation.NotificationListActivity
import com.welderia.smartcenter.presentation.TVEstablisher
import com.welderia.smartcenter.presentation.adapters.ChannelListAdapter
import com.welderia.smartcenter.presentation.adapters.NotificationListAdapter
import com.welderia.smartcenter.presentation.fragments.AboutFragment
import com.welderia.smartcenter.presentation.fragments.ChannelListFragment
import com.welderia.smartcenter.presentation.fragments.FragmentProfile
import com.welderia.smartcenter.presentation.fragments.MyTvFragment
import com.welderia.smartcenter.presentation.fragments.NotificationSettingsFragment
import com.welderia.smartcenter.presentation.fragments.PrivacyPolicyFragment
import com.welderia.smartcenter.presentation.fragments.ScheduledDownloadedFragment
import com.welderia.smartcenter.testing.AppState
import com.welderia.smartcenter.testing.StandIns
import com.welderia.supertvcommunicator.VSSuperTVCommunicator
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Profile tab and the screens it opens, from MainActivity with the stand-ins running. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * A getter rather than a stored value, so TVDataBase.getInstance is called on each access,
     * after setUp has run, instead of once when the test instance is constructed.
     */
    private val db get() = TVDataBase.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        StandIns.start()
        AppState.reset()
    }

    /**
     * Polls done until it returns true, advancing the main looper's clock by 100 ms each round so
     * that posted and delayed work runs, then sleeping 20 ms of real time so background threads
     * can progress. For example, a condition that only a 300 ms looper delay satisfies becomes
     * true on the third round.
     */
    private fun idleUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // The 10-second budget is wall-clock time, not looper time. Once it passes, check
            // throws IllegalStateException with the label, so the test fails instead of hanging.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * setup() takes the activity through create, start and resume. The tab switch after the click
     * is not immediate, hence the wait for FragmentProfile.
     */
    private fun openProfile(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.navigation_profile).performClick()
        idleUntil("the profile tab") { shown(activity) is FragmentProfile }
        return activity
    }

    /** Scrolls the settings list to the row and taps it. */
    private fun openRow(activity: MainActivity, row: Int) {
        // scrollToPosition only requests a layout. Idling the looper lets the RecyclerView lay
        // out, so that a view holder exists for the row; without it
        // findViewHolderForAdapterPosition can return null and the !! throws.
        val list = activity.findViewById<RecyclerView>(R.id.settingsRV)
        list.scrollToPosition(row)
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
    }

    /**
     * The fragment now attached to the fragment_content container, or null while none is.
     */
    private fun shown(activity: MainActivity): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_content)

    private fun connectTv() {
        val tv = StandIns.tv
        TVEstablisher.start(DBTV(tv.mac, tv.name, "127.0.0.1", tv.commandPort, tv.mac, tv.model, "MB90", null, 0, false))
        idleUntil("the TV") { VSSuperTVCommunicator.getInstance().tv?.isOnline == true }
    }

    /**
     * Sends one MotionEvent at (x, y) and then advances the looper 50 ms, so timers such as a long
     * press can fire between events. Because uptimeMillis follows the looper clock, successive
     * calls are 50 ms apart in event time.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /**
     * Expects the card's placeholder name "-" and the not-connected label when no TV has been
     * connected since the reset.
     */
    @Test
    fun withNoTvTheCardShowsNotConnected() {
        val view = openProfile().findViewById<View>(R.id.fragment_content)
        assertEquals("-", view.findViewById<TextView>(R.id.tv_name_id).text.toString())
        assertEquals("Not connected", view.findViewById<TextView>(R.id.text_connect).text.toString())
    }

    /**
     * Rows 0 to 4 open these five pages in this order. forEachIndexed uses each pair's list index
     * as the RecyclerView row, so reordering either this list or the settings rows breaks the
     * pairing.
     */
    @Test
    fun settingsRowsEachOpenTheirPageAndItsBackButtonReturns() {
        val activity = openProfile()
        val pages = listOf(
            MyTvFragment::class.java to R.id.my_tv_back,
            ChannelListFragment::class.java to R.id.channel_list_back,
            ScheduledDownloadedFragment::class.java to R.id.scheduled_back,
            NotificationSettingsFragment::class.java to R.id.notification_back,
            AboutFragment::class.java to R.id.about_back)
        pages.forEachIndexed { row, (page, back) ->
            openRow(activity, row)
            // isInstance(null) is false, so the wait also covers the moment when no fragment is
            // attached.
            idleUntil(page.simpleName) { page.isInstance(shown(activity)) }
            activity.findViewById<View>(back).performClick()
            // Each round must end on FragmentProfile again, because the next openRow needs
            // settingsRV to exist.
            idleUntil("profile after ${page.simpleName}") { shown(activity) is FragmentProfile }
        }
    }

    /**
     * Two TVs are saved through the DAO before the activity starts, so row 0, the My TV page,
     * lists exactly these two.
     */
    @Test
    fun forgettingATvRemovesItFromTheListAndTheDatabase() {
        val dao = db.tvDao()
        dao.insert(DBTV("02:00:5e:10:00:0a", "Kitchen", "127.0.0.1", 1, "02:00:5e:10:00:0a", "MB90", "MB90", null, 0, false))
        dao.insert(DBTV("02:00:5e:10:00:0b", "Bedroom", "127.0.0.1", 1, "02:00:5e:10:00:0b", "MB90", "MB90", null, 0, false))
        val activity = openProfile()
        openRow(activity, 0)
        // The safe calls allow for the list not being inflated yet. The count reaches 2 only once
        // both saved TVs have been loaded.
        idleUntil("my TVs") { activity.findViewById<ListView>(R.id.my_tv_list)?.adapter?.count == 2 }
        activity.findViewById<View>(R.id.my_tv_forget).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // latestPopupWindow is the most recent popup that Robolectric recorded. The Bedroom entry
        // is found by its name, not by position, so the test does not depend on the list's order.
        // performClick on a view built by getView runs only that view's own click listener, not
        // the ListView's item-click callback.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        val choices = popup.findViewById<ListView>(R.id.channel_id)
        val bedroom = (0 until choices.adapter.count).first { (choices.adapter.getItem(it) as UserTv).tvName == "Bedroom" }
        choices.adapter.getView(bedroom, null, choices).performClick()
        popup.findViewById<View>(R.id.delete_btn).performClick()
        // Delete opens a second popup. latestPopupWindow now returns that one, and
        // is_deleted_tv_forget confirms the deletion.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.is_deleted_tv_forget).performClick()

        // Waits until only one row is left in the database, then checks that Kitchen is the row
        // that remains, both in the DAO and as the single entry of the on-screen list.
        idleUntil("the TV deleted") { dao.getAll().size == 1 }
        assertEquals("Kitchen", dao.getAll().single().friendlyName)
        val list = activity.findViewById<ListView>(R.id.my_tv_list)
        assertEquals(1, list.adapter.count)
        assertEquals("Kitchen", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.my_tv_name).text.toString())
    }

    /**
     * The channel list is copied first so that the finally block can restore StandIns.tv's
     * channels whatever the swap did to them.
     */
    @Test
    fun channelDragSendsTheSwapAndTheReplyRenumbersTheSavedChannels() {
        val tvChannels = ArrayList(StandIns.tv.channels)
        try {
            connectTv()
            val mac = StandIns.tv.mac
            // Connecting stores the TV's four channels under its mac. The test waits for all four
            // before it opens row 1, the channel list.
            idleUntil("the saved channels") { db.tvChannelDao().getAll(mac).orEmpty().size == 4 }
            val activity = openProfile()
            openRow(activity, 1)
            idleUntil("the channel list") { activity.findViewById<RecyclerView>(R.id.channel_list_rv)?.adapter?.itemCount == 4 }
            val list = activity.findViewById<RecyclerView>(R.id.channel_list_rv)
            shadowOf(Looper.getMainLooper()).idle()

            // Long-press the first channel and drag it onto the second.
            val first = list.getChildAt(0)
            // Touch goes down at the middle of the first row, then one second of looper time lets
            // the long press start a drag. Ten moves of height/8 carry the finger 1.25 rows down.
            // For a 100 px row at top 0, y goes from 50 to 175, past the second row's middle at
            // 150.
            val x = first.width / 2f
            var y = first.top + first.height / 2f
            touch(list, MotionEvent.ACTION_DOWN, x, y)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            repeat(10) {
                y += first.height / 8f
                touch(list, MotionEvent.ACTION_MOVE, x, y)
            }
            touch(list, MotionEvent.ACTION_UP, x, y)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

            // awaitCommand waits up to 5000 ms for this exact text, so any change in how the swap
            // is formatted fails here.
            assertTrue(StandIns.tv.awaitCommand("SWAP_CHANNELS 1|Channel One|2|Channel One", 5000))
            // The renumbering comes from the TV's reply: Channel One must end with serviceRSN 2,
            // and Channel Two with 1.
            idleUntil("the renumbered channels") {
                db.tvChannelDao().getAll(mac).orEmpty().first { it.name == "Channel One" }.serviceRSN == 2
            }
            assertEquals(1, db.tvChannelDao().getAll(mac).orEmpty().first { it.name == "Channel Two" }.serviceRSN)
        } finally {
            // Restores the shared channel list in place, because later tests use the same
            // StandIns.tv object.
            StandIns.tv.channels.clear()
            StandIns.tv.channels.addAll(tvChannels)
        }
    }

    /**
     * Row 4 opens About, and its privacy link opens the policy page. The HTML reaches the WebView
     * through loadDataWithBaseURL, which the shadow records. The html string is passed as the
     * assertion message, so a failure prints it.
     */
    @Test
    fun policyPageLoadsTheStandInsText() {
        val activity = openProfile()
        openRow(activity, 4)
        idleUntil("about") { shown(activity) is AboutFragment }
        activity.findViewById<View>(R.id.layoutPrivacyPolicy).performClick()
        idleUntil("the policy page") { shown(activity) is PrivacyPolicyFragment }
        val webView = activity.findViewById<WebView>(R.id.wvPrivacyPolicy)
        idleUntil("the policy text") { shadowOf(webView).lastLoadDataWithBaseURL != null }
        val html = shadowOf(webView).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains("<h3>Privacy Policy ("))
        assertTrue(html, html.contains("never sold"))
    }

    /**
     * Recreating while the policy page is showing must bring the activity back on FragmentProfile.
     * Any exception during the restore fails the test.
     */
    @Test
    fun thePolicyPageSurvivesRecreatingTheActivity() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.navigation_profile).performClick()
        idleUntil("the profile tab") { shown(controller.get()) is FragmentProfile }
        openRow(controller.get(), 4)
        idleUntil("about") { shown(controller.get()) is AboutFragment }
        controller.get().findViewById<View>(R.id.layoutPrivacyPolicy).performClick()
        idleUntil("the policy page") { shown(controller.get()) is PrivacyPolicyFragment }
        controller.recreate()
        idleUntil("the profile tab again") { shown(controller.get()) is FragmentProfile }
    }

    /**
     * Rows are inserted with raw SQL on Room's writable database, with desc bound as an argument.
     * Both rows share the same day and time. The test expects the later insert, Newest news, at
     * row 0, so swiping row 0 must leave Older news.
     */
    @Test
    fun swipingANotificationDeletesItFromTheDatabase() {
        val sql = db.openHelper.writableDatabase
        for (text in listOf("Older news", "Newest news"))
            sql.execSQL("INSERT INTO DBFirebaseNotification (`desc`, day, month, time, state) VALUES (?, '3', 'May', '10:00', 1)", arrayOf(text))
        val activity = Robolectric.buildActivity(NotificationListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Both conditions are needed: the adapter count and laid-out children, since getChildAt(0)
        // needs a row on screen.
        idleUntil("the notifications") { list.adapter?.itemCount == 2 && list.childCount == 2 }

        // Swipes left from 90% of the row width. Ten moves of 8% end at 10%; on a 600 px row that
        // is 540 px down to 60 px.
        val row = list.getChildAt(0)
        var x = row.width * 0.9f
        val y = row.top + row.height / 2f
        touch(list, MotionEvent.ACTION_DOWN, x, y)
        repeat(10) {
            x -= row.width * 0.08f
            touch(list, MotionEvent.ACTION_MOVE, x, y)
        }
        touch(list, MotionEvent.ACTION_UP, x, y)

        // The row leaves the database first. The adapter count is checked separately because the
        // list may update later.
        idleUntil("the row deleted") { db.notificationDao().getAll()!!.size == 1 }
        assertEquals("Older news", db.notificationDao().getAll()!!.single().desc)
        idleUntil("the list updated") { list.adapter!!.itemCount == 1 }
    }

    /** Rows bound again (as when scrolled) show their new item's state, not the last one's. */
    @Test
    fun reboundChannelAndNotificationRowsShowTheirOwnState() {
        // A holder is bound to channel 0 and its select layout is clicked, then the same holder is
        // rebound to channel 1, as happens when a row is recycled. The trailing {} is an empty
        // callback.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val channels = ChannelListAdapter(activity, listOf(1, 2).map { CHFROMTV("g$it", "m", "", it, "Ch $it", 0, 0, 0, 0, 1, null, "0", "0") }) {}
        val channel = channels.onCreateViewHolder(FrameLayout(activity), 0)
        channels.onBindViewHolder(channel, 0)
        channel.mChannelSelectLayout.performClick()
        channels.onBindViewHolder(channel, 1)
        assertEquals("the next channel is not shown selected", View.GONE, channel.mChangeChannelNumber.visibility)

        // Item 0 has state false and item 1 has state true. After the holder is rebound to item 1,
        // the icon must be visible whatever binding item 0 left on it.
        val notifications = NotificationListAdapter(activity, listOf(false, true).map { active ->
            DBFirebaseNotification().apply { desc = "$active"; state = active } }.toMutableList())
        val notification = notifications.onCreateViewHolder(FrameLayout(activity), 0)
        notifications.onBindViewHolder(notification, 0)
        notifications.onBindViewHolder(notification, 1)
        assertEquals(View.VISIBLE, notification.itemView.findViewById<View>(R.id.notification_icon).visibility)
    }
}
