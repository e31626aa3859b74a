/*
 * Covers the launch path. SplashActivity waits about two seconds, then starts SetupActivity when
 * no TV is saved, or MainActivity when one is, and shows a reconnect dialog while a connection to
 * the saved TV is still under way. Tests save a TV through TVDataBase and TvSettingsOrchestrator,
 * move time forward by idling the paused main looper, and inspect the intents Robolectric records
 * instead of launching the next screen. For the reconnect cases, a local ServerSocket accepts
 * connections and never replies, so an attempt stays pending. tearDown cancels connections, cleans
 * up the communicator and closes those sockets.
 */
package com.welderia.smartcenter.start

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.welderia.smartcenter.R
import com.welderia.smartcenter.data.database.TVDataBase
import com.welderia.smartcenter.data.db_entities.DBTV
import com.welderia.smartcenter.domain.settings.tv.TvSettingsOrchestrator
import com.welderia.smartcenter.presentation.MainActivity
import com.welderia.smartcenter.presentation.SetupActivity
import com.welderia.smartcenter.presentation.SplashActivity
import com.welderia.smartcenter.presentation.TVEstablisher
import com.welderia.smartcenter.presentation.fragments.FragmentDashboard
import com.welderia.smartcenter.testing.AppState
import com.welderia.smartcenter.testing.StandIns
import com.welderia.supertvcommunicator.VSSuperTVCommunicator
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The app's start: splash, setup pages, and the splash's routes with a saved TV. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The server that accepts without replying, and every socket it accepted. The accept thread
     * adds to the list while the test reads its size, hence CopyOnWriteArrayList.
     */
    private var silentTv: ServerSocket? = null
    private val silentLinks = CopyOnWriteArrayList<Socket>()

    /**
     * Cancels any connection still under way in the TVEstablisher singleton before the test
     * starts.
     */
    @Before
    fun setUp() {
        StandIns.start()
        AppState.reset()
        TVEstablisher.cancelConnection()
    }

    /**
     * Closing the server makes the blocked accept throw. runCatching swallows that exception,
     * which ends the accept thread's loop.
     */
    @After
    fun tearDown() {
        TVEstablisher.cancelConnection()
        VSSuperTVCommunicator.getInstance().doCleanup()
        silentTv?.close()
        silentLinks.forEach { it.close() }
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Never idles the main looper; it only sleeps. Use it only for conditions that background
     * threads change, such as accepted sockets or a connection finishing.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    /** Stores a TV as the last one connected, as a finished connection leaves it. */
    private fun storeTv(port: Int): DBTV {
        // Saves the TV in the database and records its mac as the last connected one. The port is
        // a parameter so that a test can point the TV at its own server.
        val tv = DBTV(StandIns.tv.mac, StandIns.tv.name, "127.0.0.1", port, StandIns.tv.mac, "MB90", "MB90",
                null, 0, false)
        TVDataBase.getInstance(context).tvDao().insert(tv)
        TvSettingsOrchestrator.getInstance(context).lastTvConnectedMacAddress = tv.mac_address
        return tv
    }

    /** Starts the splash, runs meanwhile, and lets the splash's two seconds pass. */
    private fun splash(meanwhile: () -> Unit = {}): SplashActivity {
        // meanwhile runs after setup() and before the splash timer is due. Nothing may be started
        // at 1900 ms, and callers expect the next screen to have been started by 2100 ms, which
        // pins the delay between those two points.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        meanwhile()
        idle(1900)
        assertNull(shadowOf(splash).nextStartedActivity)
        idle(200)
        return splash
    }

    private fun startedActivity(from: Activity, expected: Class<out Activity>): Intent {
        // nextStartedActivity also removes the intent from Robolectric's queue, so each call sees
        // the next started activity.
        val next = shadowOf(from).nextStartedActivity
        assertEquals(expected.name, next?.component?.className)
        return next!!
    }

    /**
     * The setup screen hosts a NavHostFragment; its controller's current destination tells which
     * page is showing.
     */
    private fun setupNav(activity: SetupActivity): NavController =
            (activity.supportFragmentManager.findFragmentById(R.id.setup_fragment_container) as NavHostFragment)
                    .navController

    /**
     * With nothing saved, the splash must start SetupActivity and finish. The intent it sent is
     * used to build the setup activity.
     */
    private fun startSetup(): SetupActivity {
        val splash = splash()
        val intent = startedActivity(splash, SetupActivity::class.java)
        assertTrue(splash.isFinishing)
        val setup = Robolectric.buildActivity(SetupActivity::class.java, intent).setup().get()
        idle(100)
        return setup
    }

    /**
     * Destroyed at 1000 ms, then left 1500 ms more, 2500 ms in all, which is past the two-second
     * wait, and still nothing was started.
     */
    @Test
    fun leavingTheSplashDuringItsWaitOpensNothing() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        idle(1000)
        splash.pause().stop().destroy()
        idle(1500)
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    /**
     * Three onboarding pages; index 2 is the last.
     */
    @Test
    fun noSavedTvOpensOnboardingPages() {
        val setup = startSetup()
        assertEquals(R.id.onboardingFragment, setupNav(setup).currentDestination?.id)
        val pager = setup.findViewById<ViewPager2>(R.id.view_pager)
        assertEquals(3, pager.adapter?.itemCount)
        // Start shows on the last page only.
        val start = setup.findViewById<View>(R.id.start_button)
        pager.currentItem = 1
        idle(100)
        assertEquals(View.GONE, start.visibility)
        pager.currentItem = 2
        idle(100)
        assertEquals(View.VISIBLE, start.visibility)
    }

    /**
     * Start opens the configuration page, help opens configurationHelp, and close returns to
     * configuration with next shown again. The back button goes back to onboarding.
     */
    @Test
    fun startOpensConfigurationAndHelpReturnsToIt() {
        val setup = startSetup()
        val nav = setupNav(setup)
        setup.findViewById<ViewPager2>(R.id.view_pager).currentItem = 2
        idle(100)
        setup.findViewById<View>(R.id.start_button).performClick()
        idle(100)
        assertEquals(R.id.configurationFragment, nav.currentDestination?.id)

        setup.findViewById<View>(R.id.help_button).performClick()
        idle(100)
        assertEquals(R.id.configurationHelp, nav.currentDestination?.id)
        setup.findViewById<TextView>(R.id.close_button).performClick()
        idle(100)
        assertEquals(R.id.configurationFragment, nav.currentDestination?.id)
        assertTrue(setup.findViewById<View>(R.id.next_button).isShown)

        setup.findViewById<View>(R.id.back_button_1).performClick()
        idle(100)
        assertEquals(R.id.onboardingFragment, nav.currentDestination?.id)
    }

    /**
     * The connection finishes before the splash starts, so no dialog is shown and the splash goes
     * straight to MainActivity. The dashboard tab is selected and the TV button shows the name
     * uppercased.
     */
    @Test
    fun savedTvOpensMainScreenWithDashboard() {
        TVEstablisher.start(storeTv(StandIns.tv.commandPort))
        waitFor("the connection") { TVEstablisher.connectingMacAddress == null }

        val splash = splash()
        assertNull(ShadowDialog.getLatestDialog())
        val intent = startedActivity(splash, MainActivity::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle(500)
        assertEquals(R.id.navigation_dashboard, main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_content) is FragmentDashboard)
        assertEquals(StandIns.tv.name.uppercase(), main.findViewById<Button>(R.id.tv_selection).text.toString())
    }

    /**
     * A stored TV whose port takes connections and never replies: the reconnect TheApp starts stays under
     * way (the library's read time-out, 5 s) while the splash ends. It starts once the splash is up, so a
     * slow activity start can't outlast it. Returns the splash showing its dialog.
     */
    private fun splashDuringReconnect(): SplashActivity {
        // Port 0 picks a free loopback port, and 50 is the backlog. The daemon thread accepts in a
        // loop and keeps every socket without ever reading from it. waitFor then makes sure the
        // reconnect has reached this server exactly once.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        silentTv = server
        Thread { runCatching { while (true) silentLinks.add(server.accept()) } }.apply { isDaemon = true }.start()
        storeTv(server.localPort)
        val splash = splash { TVEstablisher.init(context) }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNull(shadowOf(splash).nextStartedActivity)
        waitFor("the first connection") { silentLinks.size == 1 }
        return splash
    }

    /**
     * Retry must open a second connection while the mac is still shown as connecting. MainActivity
     * is started only after 300 more ms of looper time, and the splash then finishes.
     */
    @Test
    fun reconnectDialogRetryReconnectsThenOpensMain() {
        val splash = splashDuringReconnect()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(context.getString(R.string.dialog_splash_title_text),
                dialog.findViewById<TextView>(R.id.mDialogTitle).text.toString())
        dialog.findViewById<Button>(R.id.mDialogActiveButton).performClick()
        waitFor("a new connection") { silentLinks.size == 2 }
        assertEquals(StandIns.tv.mac, TVEstablisher.connectingMacAddress)
        assertNull(shadowOf(splash).nextStartedActivity)
        idle(300)
        startedActivity(splash, MainActivity::class.java)
        assertTrue(splash.isFinishing)
    }

    /**
     * Skip starts MainActivity at once and closes the dialog. There is still only one link, so no
     * new connection was made, and connectingMacAddress still holds the mac, showing the first
     * attempt is left running.
     */
    @Test
    fun reconnectDialogSkipOpensMainLeavingReconnect() {
        val splash = splashDuringReconnect()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.mDialogPassiveButton).performClick()
        assertEquals(StandIns.tv.mac, TVEstablisher.connectingMacAddress)
        assertEquals(1, silentLinks.size)
        assertFalse(dialog.isShowing)
        startedActivity(splash, MainActivity::class.java)
        assertTrue(splash.isFinishing)
    }
}
