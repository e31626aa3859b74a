/*
 * Tests the Applications tab of MainActivity with the TV and apps server from StandIns. The grid
 * is filled from the server's app list, a tap or a search result makes the TV receive that app's
 * URL, and a rebuilt fragment view fills its grid again. Each test first connects the TV through
 * TVEstablisher and waits for the list request, then opens MainActivity with the applications tab
 * stored as the current tab. Waits use idleUntil, which idles and sleeps in turn until a condition
 * holds.
 */
package com.welderia.smartcenter.dashboard

import android.os.Looper
import android.preference.PreferenceManager
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welderia.smartcenter.R
import com.welderia.smartcenter.data.db_entities.DBTV
import com.welderia.smartcenter.domain.entities.Application
import com.welderia.smartcenter.presentation.MainActivity
import com.welderia.smartcenter.presentation.TVEstablisher
import com.welderia.smartcenter.testing.AppState
import com.welderia.smartcenter.testing.StandIns
import com.welderia.standins.apps.AppsServer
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

/** Idles the main looper until done() holds or 10 s have passed. */
internal fun idleUntil(done: () -> Boolean): Boolean {
    // Returns false instead of failing, so callers wrap it in assertTrue with their own message.
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        if (System.currentTimeMillis() > deadline) return false
        // Idling runs only main-thread work; the short sleep lets real time pass between checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
    return true
}

/** Connects the TV stand-in as the app does (TVEstablisher) and waits until it asked the apps server for its list. */
internal fun connectStandInTv() {
    val tv = StandIns.tv
    // Cleared first so the wait below sees a request made by this connection, not one left from an
    // earlier test.
    StandIns.apps.requests.clear()
    // The TV record points at the loopback host and the TV's own command port; the remaining
    // fields are fixed values.
    TVEstablisher.start(DBTV(tv.mac, tv.name, "127.0.0.1", tv.getCommandPort(), tv.mac, tv.model, "MB90", null, 0, false))
    assertTrue("the app list is asked for on connecting",
        idleUntil { StandIns.apps.requests.any { it == "/allow/ws/vrservice.ashx?mac=${tv.mac}" } })
}

@RunWith(RobolectricTestRunner::class)
class ApplicationsTest {
    @Before
    fun setUp() {
        StandIns.start()
        AppState.reset()
    }

    private fun openApplicationsTab(): MainActivity {
        // commit writes the tab at once rather than in the background, so MainActivity reads it
        // during setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putInt("current_main_tab", R.id.navigation_applications).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun gridListsTheServersAppsAndATapLaunchesOneOnTheTv() {
        connectStandInTv()
        val activity = openApplicationsTab()
        val grid = activity.findViewById<GridView>(R.id.apps_gridview)
        // Waits for the adapter to hold every app and for the grid to have more than two children,
        // since the click below uses child 2.
        assertTrue(idleUntil { grid.adapter.count == AppsServer.APP_NAMES.size && grid.childCount > 2 })
        assertEquals(AppsServer.APP_NAMES.toList(), (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as Application).name })
        assertEquals(AppsServer.APP_NAMES[0], grid.getChildAt(0).findViewById<TextView>(R.id.app_name).text.toString())

        // Position 2, the third app, is expected to make the TV receive appUrl(3).
        grid.performItemClick(grid.getChildAt(2), 2, grid.adapter.getItemId(2))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(StandIns.tv.awaitCommand(StandIns.apps.appUrl(3), 5000))
    }

    @Test
    fun searchNarrowsToMatchingApps() {
        connectStandInTv()
        val activity = openApplicationsTab()
        val grid = activity.findViewById<GridView>(R.id.apps_gridview)
        assertTrue(idleUntil { grid.adapter.count == AppsServer.APP_NAMES.size })

        // Clicking the search bar opens a popup window; its content is taken from the latest popup
        // the application shadow recorded.
        activity.findViewById<TextView>(R.id.app_search_bar).performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        val results = popup.findViewById<RecyclerView>(R.id.rv_search_results)
        val bar = popup.findViewById<EditText>(R.id.search_bar)
        fun shown(): List<String> = (0 until results.adapter!!.itemCount).map {
            results.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.search_result_title).text.toString()
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("nothing is typed yet: no results", 0, results.adapter!!.itemCount)

        // "NE" matches both News Today and Kids Corner, whose "ne" is in Corner, so the match
        // ignores case.
        bar.setText("NE")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("News Today", "Kids Corner"), shown())
        // Position 1 is Kids Corner, which must send appUrl(8) to the TV.
        results.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(StandIns.tv.awaitCommand(StandIns.apps.appUrl(8), 5000))

        // The first-commit filter (name.contains(query)) matches every app once the field is cleared.
        bar.setText("")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AppsServer.APP_NAMES.size, results.adapter!!.itemCount)
    }

    @Test
    fun aRecreatedViewShowsTheAppsAgain() {
        connectStandInTv()
        val activity = openApplicationsTab()
        val count = { activity.findViewById<GridView>(R.id.apps_gridview).adapter.count }
        assertTrue(idleUntil { count() == AppsServer.APP_NAMES.size })
        // the same fragment gets a new view, as on a return from the back stack
        val fragments = activity.supportFragmentManager
        val applications = fragments.findFragmentById(R.id.fragment_content)!!
        // Detaching and then attaching destroys and rebuilds the fragment's view while the same
        // fragment instance stays in place.
        fragments.beginTransaction().detach(applications).commitNow()
        fragments.beginTransaction().attach(applications).commitNow()
        // The rebuilt grid must fill again with every app, not stay empty.
        assertTrue("the new grid lists the apps", idleUntil { count() == AppsServer.APP_NAMES.size })
    }
}
