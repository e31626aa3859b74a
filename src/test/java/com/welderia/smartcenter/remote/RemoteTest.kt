/*
 * Exercises the remote-control screens against StandIns.tv and reads the results from the command
 * log that the TV object keeps. A @Before method connects through TVEstablisher and clears that
 * log, so each test's assertions on tv.commands() see only what the test caused. Tests then drive
 * MainActivity's Remote tab, KeyboardActivity or MicrophoneActivity, and use waitFor, which
 * advances the main looper between short real-time sleeps, until the expected command has arrived.
 * Exact-list assertions then check the order and rule out extra or repeated commands.
 */
package com.welderia.smartcenter.remote

import android.Manifest
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Spinner
import androidx.lifecycle.ViewModelProvider
import com.ncorti.slidetoact.SlideToActView
import com.welderia.smartcenter.R
import com.welderia.smartcenter.data.db_entities.DBTV
import com.welderia.smartcenter.presentation.KeyboardActivity
import com.welderia.smartcenter.presentation.MainActivity
import com.welderia.smartcenter.presentation.MicrophoneActivity
import com.welderia.smartcenter.presentation.MicrophoneViewModel
import com.welderia.smartcenter.presentation.TVEstablisher
import com.welderia.smartcenter.presentation.fragments.FragmentProfile
import com.welderia.smartcenter.presentation.fragments.FragmentRemote
import com.welderia.smartcenter.testing.AppState
import com.welderia.smartcenter.testing.StandIns
import java.time.Duration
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
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The main screen's tabs and the Remote tab's ways of driving the TV, read from the TV stand-in's log. */
@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    private val tv = StandIns.start().tv

    /**
     * Connects before every test. It first waits up to 20 s for GET_SPECIAL_PORTAL_APPS to reach
     * the TV, then for TVEstablisher to show no connection in progress and a status of true.
     * clearCommands then drops the commands from connecting, so tests can compare whole lists.
     */
    @Before
    fun connectTv() {
        AppState.reset()
        TVEstablisher.start(DBTV(tv.mac, tv.name, "127.0.0.1", tv.commandPort, tv.mac, tv.model, "MB90", null, 0, false))
        assertTrue(tv.awaitCommand("GET_SPECIAL_PORTAL_APPS", 20_000))
        waitFor { TVEstablisher.connectingMacAddress == null && TVEstablisher.tvConnectionStatus.value == true }
        tv.clearCommands()
    }

    /**
     * Advances the main looper 50 ms and sleeps 10 ms of real time each round, within a 20-second
     * wall-clock budget. The failure message lists the commands the TV got, which shows what was
     * missing.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; TV got ${tv.commands()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * Waits only for the command to be present. Order and count are checked by the tests'
     * exact-list assertions.
     */
    private fun received(command: String) = waitFor { command in tv.commands() }

    private fun remoteTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.openTab(R.id.navigation_remote)
        waitFor { main.supportFragmentManager.findFragmentById(R.id.fragment_content) is FragmentRemote }
        return main
    }

    /**
     * The first activity switches to Profile and then Remote before it is destroyed. A fresh
     * MainActivity must open on Remote, so the chosen tab is kept beyond the activity. Clicking OK
     * shows that the restored page sends commands.
     */
    @Test
    fun tabSwitchShowsItsFragmentAndIsRememberedOnNextStart() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        first.get().openTab(R.id.navigation_profile)
        waitFor { first.get().supportFragmentManager.findFragmentById(R.id.fragment_content) is FragmentProfile }
        first.get().openTab(R.id.navigation_remote)
        waitFor { first.get().supportFragmentManager.findFragmentById(R.id.fragment_content) is FragmentRemote }
        first.pause().stop().destroy()

        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { next.supportFragmentManager.findFragmentById(R.id.fragment_content) is FragmentRemote }
        waitFor { next.findViewById<View>(R.id.simple_01_ok) != null }
        next.findViewById<View>(R.id.simple_01_ok).performClick()
        received("BUTTON_OK")
    }

    @Test
    fun aKeyOnEachRemoteModeReachesTheTv() {
        val main = remoteTab()
        // mode (spinner position) to a key of its page and the name the TV gets
        val keys = listOf(
            Triple(0, R.id.simple_ch_up, "BUTTON_PROG_UP"),
            Triple(1, R.id.app_mode_10_rewind, "BUTTON_REWIND"),
            Triple(2, R.id.advanced_up_btn, "BUTTON_UP"),
            Triple(3, R.id.browser_mode_00_home, "BUTTON_HOME"))
        // Each mode is a spinner position. The key is looked up inside view_pager and must be
        // shown before it is clicked, because the new mode's page appears only after the selection
        // is handled.
        for ((mode, key, name) in keys) {
            main.findViewById<Spinner>(R.id.remote_spinner).setSelection(mode)
            waitFor { main.findViewById<View>(R.id.view_pager).findViewById<View>(key)?.isShown == true }
            main.findViewById<View>(R.id.view_pager).findViewById<View>(key).performClick()
            received(name)
        }
        // The exact list in order means that each key sent exactly its one command.
        assertEquals(keys.map { it.third }, tv.commands())
    }

    /**
     * The power button reveals a slider, and completing it must send BUTTON_POWER and a WOL with
     * the TV's mac. The bottom navigation must still be visible afterwards.
     */
    @Test
    fun powerSlideSendsPowerAndWakesTheLastTv() {
        val main = remoteTab()
        main.findViewById<View>(R.id.power).performClick()
        main.findViewById<SlideToActView>(R.id.slide_power).completeSlider()
        received("BUTTON_POWER")
        received("WOL " + tv.mac)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.navigation).visibility)
    }

    /**
     * Position 3 is the browser mode with its touchpad. Down at (100,100), a move to (140,120) and
     * up at (150,125) produce the steps 40,20 and 10,5. Each step shows up as the first and second
     * fields and again as the fourth and fifth. The full list proves that one command is sent per
     * move.
     */
    @Test
    fun touchpadDragSendsMovement() {
        val main = remoteTab()
        main.findViewById<Spinner>(R.id.remote_spinner).setSelection(3)
        waitFor { main.findViewById<View>(R.id.layout_browser_mode)?.isShown == true }
        val pad = main.findViewById<View>(R.id.layout_browser_mode)
        val t = SystemClock.uptimeMillis()
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 140f, 120f, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 150f, 125f, 0))
        received("MOVEMENT_DISTANCE 10|5|0|10|5|0")
        assertEquals(listOf("MOVEMENT_DISTANCE 40|20|0|40|20|0", "MOVEMENT_DISTANCE 10|5|0|10|5|0"), tv.commands())
    }

    /**
     * Characters reach the TV as KEYBOARD with their character codes: 72 and 105 for "Hi", 10 for
     * the newline and 8 for the delete key. The field is left empty afterwards.
     */
    @Test
    fun typedTextNewLineAndDeleteReachTheTv() {
        val keyboard = Robolectric.buildActivity(KeyboardActivity::class.java).setup().get()
        val field = keyboard.findViewById<EditText>(R.id.text_keyboard)
        val input = field.onCreateInputConnection(EditorInfo())
        input.commitText("Hi", 1)
        input.commitText("\n", 1)
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        received("KEYBOARD 8")
        assertEquals(listOf("KEYBOARD 72", "KEYBOARD 105", "KEYBOARD 10", "KEYBOARD 8"), tv.commands())
        assertEquals("", field.text.toString())
    }

    /**
     * Composing "helo" sends its four codes. Committing "hello" keeps the common prefix "hel",
     * removes the one extra character "o" with a single backspace (8), and sends the remaining
     * "lo" (108, 111), for seven commands in all.
     */
    @Test
    fun aWordReplacedByALongerSuggestionSendsBackspacesAndTheNewEnd() {
        val keyboard = Robolectric.buildActivity(KeyboardActivity::class.java).setup().get()
        val input = keyboard.findViewById<EditText>(R.id.text_keyboard).onCreateInputConnection(EditorInfo())
        input.setComposingText("helo", 1)
        input.commitText("hello", 1)
        waitFor { tv.commands().size >= 7 }
        assertEquals(listOf(104, 101, 108, 111, 8, 108, 111).map { "KEYBOARD $it" }, tv.commands())
    }

    /**
     * RECORD_AUDIO is granted so that the button starts listening. The first session sends
     * BUTTON_SCREEN. ERROR_NO_MATCH must end listening, and the next click must start a session
     * with no error left. Empty partial and final results must leave spokenText empty. After three
     * more seconds of looper time, the log still holds only the first command.
     */
    @Test
    fun spokenScreenSendsItsKeyOnceAndAnErrorOrAnEmptyResultEndsASession() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.RECORD_AUDIO)
        val mic = Robolectric.buildActivity(MicrophoneActivity::class.java).setup().get()
        val state = ViewModelProvider(mic).get(MicrophoneViewModel::class.java).viewState
        // Builds a recognizer results bundle the way SpeechRecognizer delivers it, under
        // RESULTS_RECOGNITION.
        val spoken = { matches: List<String> ->
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, ArrayList(matches)) }
        }
        mic.findViewById<View>(R.id.btn_speech).performClick()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnEndOfSpeech()
        recognizer.triggerOnResults(spoken(listOf("Screen")))
        received("BUTTON_SCREEN")

        mic.findViewById<View>(R.id.btn_speech).performClick()
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertFalse(state.value!!.isListening)
        mic.findViewById<View>(R.id.btn_speech).performClick()
        assertTrue(state.value!!.isListening)
        assertNull(state.value!!.error)
        recognizer.triggerOnPartialResults(spoken(emptyList()))
        recognizer.triggerOnResults(spoken(emptyList()))
        assertEquals("", state.value!!.spokenText)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(listOf("BUTTON_SCREEN"), tv.commands())
    }

    /**
     * After recreate, the recognizer held by MicrophoneViewModel must still be alive, since the
     * ViewModel outlives a configuration change. It must be destroyed once the activity finishes
     * for good and the ViewModel is cleared.
     */
    @Test
    fun voiceRecognizerOutlivesARotationAndIsReleasedWhenTheScreenCloses() {
        val screen = Robolectric.buildActivity(MicrophoneActivity::class.java).setup().recreate()
        val recognizer = shadowOf(ViewModelProvider(screen.get()).get(MicrophoneViewModel::class.java).speechRecognizer)
        assertFalse(recognizer.isDestroyed)
        screen.pause().stop().destroy()
        assertTrue(recognizer.isDestroyed)
    }

    /**
     * A number must become SET_CHANNEL, a known phrase its button, and an unknown phrase nothing.
     * The exact two-item list proves that the middle phrase sent nothing. The latest recognizer is
     * looked up again after each click.
     */
    @Test
    fun spokenNumberAndPhraseSendTheirCommandsAndAnUnknownPhraseNothing() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.RECORD_AUDIO)
        val mic = Robolectric.buildActivity(MicrophoneActivity::class.java).setup().get()
        for (spoken in listOf("12", "make some coffee", "volume up")) {
            mic.findViewById<View>(R.id.btn_speech).performClick()
            val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            recognizer.triggerOnEndOfSpeech()
            recognizer.triggerOnResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(spoken))
            })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        }
        received("BUTTON_VOL_UP")
        assertEquals(listOf("SET_CHANNEL 12", "BUTTON_VOL_UP"), tv.commands())
    }
}
