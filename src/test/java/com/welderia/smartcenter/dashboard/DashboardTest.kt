/*
 * Robolectric tests of MainActivity's dashboard. Each test resets the shared app state, builds the
 * activity, drives one view by a click or a slide, and then checks either a command recorded by
 * StandIns.tv or what the screen shows. Tests that need a TV call connectStandInTv before opening
 * the dashboard, so the activity starts with it already connected. The picker test instead seeds
 * the TV database directly, and the mirror test runs with no TV at all. Idling the main looper
 * between steps lets posted work and popups settle before each assertion.
 */
package com.welderia.smartcenter.dashboard

import android.os.Looper
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ncorti.slidetoact.SlideToActView
import com.welderia.smartcenter.R
import com.welderia.smartcenter.data.database.TVDataBase
import com.welderia.smartcenter.data.db_entities.DBTV
import com.welderia.smartcenter.presentation.MainActivity
import com.welderia.smartcenter.testing.AppState
import com.welderia.smartcenter.testing.StandIns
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @Before
    fun setUp() {
        // StandIns.start runs before AppState.reset, and both run before every test, so each test
        // starts from the same app state whatever ran before it.
        StandIns.start()
        AppState.reset()
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views exist and
     * findViewById works as soon as this returns.
     */
    private fun openDashboard(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun appTileSendsSetBrowserUrl() {
        connectStandInTv()
        val grid = openDashboard().findViewById<RecyclerView>(R.id.dash_gridview)
        // The click below needs a bound view holder at position 1. That holder is null until the
        // item is laid out, so the test waits for all eight tiles and for that holder.
        assertTrue(idleUntil { grid.adapter!!.itemCount == 8 && grid.findViewHolderForAdapterPosition(1) != null })
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Advances one virtual second so that anything the click posted with a delay also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The tile at adapter position 1 is expected to send the URL of app 2. awaitCommand gives
        // the TV up to 5000 ms to receive it.
        assertTrue(StandIns.tv.awaitCommand("SET_BROWSER_URL " + StandIns.apps.appUrl(2), 5000))
    }

    @Test
    fun powerOffAfterTheSlideSendsButtonPower() {
        connectStandInTv()
        val activity = openDashboard()
        activity.findViewById<ImageButton>(R.id.power_of_dashboard).performClick()
        // The power button opens a PopupWindow, not a dialog, so it is read from the application
        // shadow's latest popup window.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        // completeSlider finishes the slide in code, which fires the slider's completion without
        // any touch events.
        popup.contentView.findViewById<SlideToActView>(R.id.slide_power).completeSlider()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Besides checking the command, the test requires the popup to be dismissed once the slide
        // completes.
        assertTrue(StandIns.tv.awaitCommand("BUTTON_POWER", 5000))
        assertTrue("the popup closes", !popup.isShowing)
    }

    @Test
    fun tvPickerListsTheStoredTvs() {
        val dao = TVDataBase.getInstance(RuntimeEnvironment.getApplication()).tvDao()
        // Kitchen is inserted before Bedroom, and the expected list below keeps that order.
        dao.insert(DBTV("02:00:00:00:00:0a", "Kitchen", "127.0.0.2", 4950, "02:00:00:00:00:0a", "MB90", "MB90", null, 0, false))
        dao.insert(DBTV("02:00:00:00:00:0b", "Bedroom", "127.0.0.3", 4950, "02:00:00:00:00:0b", "MB90", "MB90", null, 0, false))
        // Only the second TV is made active, so the expected checked states are false for Kitchen
        // and true for Bedroom.
        dao.setActive("02:00:00:00:00:0b")
        val activity = openDashboard()
        // Keeps whatever popup was last shown before the click. The wait below compares by
        // identity, so only a new window ends it.
        val before = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        activity.findViewById<Button>(R.id.tv_selection).performClick()
        assertTrue(idleUntil { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.let { it != null && it !== before } })
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<ListView>(R.id.tv_list_view)
        assertEquals(listOf("Kitchen", "Bedroom"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        // getView is called with no recycled view, so each row is built fresh from the adapter and
        // its checked state can be read without laying out the list.
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) as CheckedTextView }
        assertEquals("the active TV is checked", listOf(false, true), rows.map { it.isChecked })
    }

    @Test
    fun mirrorWithNoTvShowsTheNoConnectionDialog() {
        val activity = openDashboard()
        activity.findViewById<ImageButton>(R.id.mirror).performClick()
        // With no TV stored or connected, a click on mirror must show the no-connection message
        // and start no activity. The final null check confirms the mirror screen was not opened.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.state_no_connection),
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
