/*
 * Mirrors text typed into an EditText to a TV as keyboard commands. Before each edit a TextWatcher
 * saves the old text; after the edit it sends only the characters the text grew by, plus
 * backspaces for any replaced tail, while a key listener sends a backspace for each delete key
 * press. A typed newline goes out as a new-line command and clears the field, and the
 * internalTextUpdate flag tells the watcher to ignore the change that clearing causes. The soft
 * keyboard is shown when the field is tapped and hidden when the screen pauses, stops or is
 * destroyed.
 */
package com.welderia.smartcenter.presentation

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.welderia.smartcenter.R
import com.welderia.smartcenter.hideSoftInput
import com.welderia.smartcenter.showSoftInput
import com.welderia.smartcenter.utilities.app.isDebugBuild
import com.welderia.supertvcommunicator.BaseCommand
import com.welderia.supertvcommunicator.KeyboardCommand
import com.welderia.supertvcommunicator.Mapper
import com.welderia.supertvcommunicator.VSSuperTVCommunicator

class KeyboardActivity : AppCompatActivity() {

    /**
     * Text as it was before the current edit, saved in beforeTextChanged and compared with the new
     * text in afterTextChanged.
     */
    var previousString = ""
    private val logTag = "KeyboardActivity"
    /**
     * Set just before the activity changes the field itself; the next afterTextChanged resets it
     * to false and sends nothing for that change.
     */
    var internalTextUpdate = false

    private fun handleReturnKey() {
        // onFailure is left empty, so nothing is done when the TV reports a failed send.
        val cmd = object : KeyboardCommand(Mapper().getValueForMessage("KEYBOARD_NEW_LINE")) {
            override fun onFailure(statusCode: BaseCommand.StatusCode) {
            }
        }
        cmd.sendToTV(cmd)
        // Clearing the field triggers afterTextChanged, which must not resend anything
        internalTextUpdate = true
        findViewById<EditText>(R.id.text_keyboard).text.clear()
    }
    /**
     * Sends one backspace per call, both for delete key presses and for each replaced character
     * the watcher finds.
     */
    private fun handleDeleteKey() {
        val cmd = object : KeyboardCommand(Mapper().getValueForMessage("KEYBOARD_BACKSPACE")) {
            override fun onFailure(statusCode: BaseCommand.StatusCode) {
            }
        }
        cmd.sendToTV(cmd)
    }

    private fun showKeyboard() {
        showSoftInput(flags = InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Leaves the screen directly with finish().
     */
    override fun onBackPressed() {
        finish()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_keyboard)
        // Keeps the screen in portrait.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val closeButton = findViewById<ImageButton>(R.id.button_x_circle_keyboard_header)
        closeButton?.let {
            closeButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Calls the superclass back handling, not the override above that calls
                    // finish().
                    super@KeyboardActivity.onBackPressed()
                }
            })
        }

        findViewById<EditText>(R.id.text_keyboard).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                if (internalTextUpdate) {
                    internalTextUpdate = false
                } else {
                    s?.let {
                        // Only growth is sent. For "ab" -> "abc" the diff is "c"; for a word
                        // replaced by a longer one, "helo" -> "hello", one backspace and then "lo".
                        // Shrinking sends nothing, because deletes reach the TV as backspace
                        // through the key listener.
                        if (s.length > previousString.length) {
                            val common = s.commonPrefixWith(previousString).length
                            repeat(previousString.length - common) { handleDeleteKey() }
                            val diff = s.substring(common)
                            sendMessageToTV(diff)
                        }
                    }
                }
                // Keeps the cursor at the end after every change, internal clears included, so new
                // input is always appended, which is the only kind of change the watcher sends.
                findViewById<EditText>(R.id.text_keyboard).setSelection(findViewById<EditText>(R.id.text_keyboard).length())
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                if (isDebugBuild()) {
                    Log.d(logTag,"beforeTextChanged($s, start:$start, count:$count, after:$after)")
                }
                // A null text counts as empty, so the next length comparison treats every
                // character as new.
                previousString = if (s == null) {
                    ""
                } else {
                    s.toString()
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (isDebugBuild()) {
                    Log.d(logTag,"onTextChanged($s, start:$start, before:$before, count:$count)")
                }
            }
        })
        findViewById<EditText>(R.id.text_keyboard).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showKeyboard()
            }
        })
        findViewById<EditText>(R.id.text_keyboard).setOnKeyListener(object: View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Only key-down events are handled; any other action returns true and is consumed
                // here.
                if (event!!.action != KeyEvent.ACTION_DOWN) {
                    return true
                }
                // Returning false after a delete lets the EditText also remove the character; the
                // watcher then sends nothing for the shrink, so the TV gets one backspace.
                when (keyCode) {
                    KeyEvent.KEYCODE_DEL -> {
                        handleDeleteKey()
                    }
                    KeyEvent.KEYCODE_BACK -> {
                        onBackPressed()
                    }
                    else -> {
                        return false
                    }
                }
                return false
            }
        })

        // onCreateActionMode returns false, so the selection action bar with copy and paste never
        // starts.
        findViewById<EditText>(R.id.text_keyboard).customSelectionActionModeCallback = object : ActionMode.Callback{
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                return false
            }
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                return false
            }
            override fun onDestroyActionMode(mode: ActionMode?) {
            }
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                return false
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        hideSoftInput()
    }

    /**
     * The soft keyboard is hidden on pause, on stop and on destroy, so it does not stay open after
     * the screen goes away.
     */
    override fun onPause() {
        super.onPause()
        hideSoftInput();
    }

    override fun onStop() {
        super.onStop()
        hideSoftInput();
    }

    /**
     * Sends each character as its own command carrying its decimal code, so 'A' goes out as "65".
     * A newline instead goes through handleReturnKey, which also clears the field. Characters that
     * the TV's supportsUnicode rejects are dropped and are only logged in debug builds.
     */
    fun sendMessageToTV(s: CharSequence) {
        for (i in 0 until s.length) {
            val char = s[i]
            // When no TV is connected, tv is null and the character is skipped without being
            // queued.
            VSSuperTVCommunicator.getInstance().tv?.let {
                if (char == '\n') {
                    handleReturnKey()
                } else {
                    if (it.supportsUnicode(char, null)) {
                        val cmd = object : KeyboardCommand(char.code.toString()) {
                            override fun onFailure(statusCode: BaseCommand.StatusCode) {
                            }
                        }
                        cmd.sendToTV(cmd)
                    } else {
                        if (isDebugBuild()) {
                            Log.d(logTag, "not unicode")
                        }
                    }
                }
            }
        }
    }
}
