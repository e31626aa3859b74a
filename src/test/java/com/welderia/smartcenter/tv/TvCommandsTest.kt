package com.welderia.smartcenter.tv

import android.os.Looper
import com.welderia.smartcenter.data.db_entities.DBTV
import com.welderia.smartcenter.presentation.TVEstablisher
import com.welderia.smartcenter.testing.AppState
import com.welderia.smartcenter.testing.StandIns
import com.welderia.supertvcommunicator.BaseCommand
import com.welderia.supertvcommunicator.RemoteCommand
import com.welderia.supertvcommunicator.ResponsiveCommand
import com.welderia.supertvcommunicator.VSSuperTVCommunicator
import com.welderia.supertvcommunicator.WOLCommand
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Commands to the TV stand-in through the TV library. */
@RunWith(RobolectricTestRunner::class)
class TvCommandsTest {
    private val tv = StandIns.start().tv

    @Before
    fun reset() = AppState.reset()

    private fun connect(port: Int = tv.commandPort) {
        TVEstablisher.start(DBTV(tv.mac, "Living Room", "127.0.0.1", port, tv.mac, null, "MB90", null, 0, false))
        if (port != tv.commandPort) return
        assertTrue(tv.awaitCommand("CONNECT", 5000))
        await { if (TVEstablisher.connectingMacAddress == null) true else null }
    }

    private fun <T> await(get: () -> T?): T {
        val end = System.currentTimeMillis() + 5000
        // The main looper is idled after each sleep so anything posted to it in the meantime, such
        // as LiveData posts, runs before the next check.
        while (get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // If the 5 s run out, get() can still be null and the !! throws, which fails the test;
        // this is how await doubles as an assertion.
        return get()!!
    }

    @Test
    fun aRemoteKeyReachesTheTvWithItsText() {
        connect()
        RemoteCommand("BUTTON_VOLUME_UP").let { it.sendToTV(it) }
        assertTrue(tv.awaitCommand("BUTTON_VOLUME_UP", 5000))
    }

    @Test
    fun aResponsiveCommandGetsTheTvsReply() {
        connect()
        var reply: String? = null
        object : ResponsiveCommand("GET_ACTIVE_CHANNEL_LIST") {
            override fun onResponse(response: String) { reply = response }
        }.let { it.sendToTV(it) }
        assertEquals(tv.channels.joinToString(";"), await { reply })
    }

    @Test
    fun theClosingCommandReachesTheTvBeforeTheLinkEnds() {
        connect()
        // MainActivity's back on the Dashboard, up to System.exit(0)
        ResponsiveCommand(false).let { it.sendToTV(it) }
        val communicator = VSSuperTVCommunicator.getInstance()
        communicator.closeTouchPadConnection()
        communicator.endConnection()
        communicator.doCleanup()
        assertTrue(tv.commands().contains("DISCONNECT"))
    }

    @Test
    fun withNoTvAKeyFailsWithNoTvButWakeOnLanStillReachesTheTv() {
        var failure: BaseCommand.StatusCode? = null
        object : RemoteCommand("BUTTON_OK") {
            override fun onFailure(statusCode: BaseCommand.StatusCode) { failure = statusCode }
        }.let { it.sendToTV(it) }
        // No connect() ran, so the key fails through onFailure with NO_TV.
        assertEquals(BaseCommand.StatusCode.NO_TV, await { failure })
        WOLCommand(tv.mac, "127.0.0.1").let { it.sendToTV(it) }
        assertTrue(tv.awaitCommand("WOL " + tv.mac, 5000))
        assertEquals(listOf("WOL " + tv.mac), tv.commands())
    }

    @Test
    fun aTvThatDoesNotAnswerIsShownNotConnected() {
        // Binding port 0 picks a free loopback port, and use() closes the socket at once, leaving
        // a port with nothing listening.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        connect()
        // takeIf turns false into null, so this waits for true; the await after connecting to the
        // closed port waits for false.
        await { TVEstablisher.tvConnectionStatus.value?.takeIf { it } }
        connect(closedPort)
        await { TVEstablisher.tvConnectionStatus.value?.takeIf { !it } }
    }
}
