/*
 * Shows a list of voice commands and a microphone button, and turns spoken text or a tapped row
 * into commands for a connected TV. Spoken text arrives through MicrophoneViewModel's eventCommand
 * and goes to processSpokenText. A numeric string becomes a SetChannelCommand. Any other text is
 * upper-cased and looked up in the map from buildButtonMap to get a button code for a
 * RemoteCommand. Row taps go through onCommandItemClicked, which either opens a numeric field for
 * a channel number or turns the row label into a key of that map. onCreate must fill voiceCommands
 * before setupRecyclerView dereferences it, and observeViewModel assigns microphoneViewModel,
 * which the click and permission handlers read.
 */
package com.welderia.smartcenter.presentation

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.welderia.smartcenter.KeyboardUtils
import com.welderia.smartcenter.R
import com.welderia.smartcenter.databinding.ActivityMicrophoneBinding
import com.welderia.smartcenter.presentation.adapters.MicrophoneAdapter
import com.welderia.smartcenter.presentation.adapters.OnCommandListener
import com.welderia.smartcenter.utilities.MarginItemDecoration
import com.welderia.smartcenter.utilities.app.isDebugBuild
import com.welderia.smartcenter.utilities.extensions.hide
import com.welderia.smartcenter.utilities.extensions.remove
import com.welderia.smartcenter.utilities.extensions.show
import com.welderia.supertvcommunicator.BaseCommand
import com.welderia.supertvcommunicator.RemoteCommand
import com.welderia.supertvcommunicator.SetChannelCommand
import com.welderia.supertvcommunicator.VSSuperTVCommunicator
import com.vv.monetizationsdk.interfaces.AdCampaign
import com.vv.monetizationsdk.interfaces.OnCampaignEventListener
import com.vv.monetizationsdk.util.RPSDK
import java.util.Locale

/**
 * Implements OnCommandListener so the adapter built in setupRecyclerView can report row taps back
 * to onCommandItemClicked.
 */
class MicrophoneActivity : AppCompatActivity(), OnCommandListener {

    private lateinit var binding: ActivityMicrophoneBinding
    private lateinit var microphoneAdapter: MicrophoneAdapter
    private lateinit var microphoneViewModel: MicrophoneViewModel

    /**
     * Banner campaign currently on screen; onResume destroys it and replaces it each time, and
     * onDestroy destroys it.
     */
    private var adCampaign: AdCampaign? = null

    /**
     * Without the record-audio permission a tap only requests it; once it is granted,
     * onRequestPermissionsResult clicks the button again so that second pass starts listening.
     * With the permission, each tap toggles listening according to the view model's current state.
     */
    private val micClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            if (!microphoneViewModel.permissionToRecordAudio) {
                ActivityCompat.requestPermissions(this@MicrophoneActivity, requiredPermissions, permissionRequestCode)
                return
            }

            if (microphoneViewModel.isListening()) {
                microphoneViewModel.stopListening()
            } else {
                microphoneViewModel.startListening()
            }
        }
    }

    /**
     * Debounce timer for typed channel numbers: each accepted edit cancels the previous countdown,
     * so only the last value entered within 3 seconds is sent.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Row labels for the list; assigned in onCreate and required to be non-null before
     * setupRecyclerView runs.
     */
    private var voiceCommands: ArrayList<String>? = null

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the request made in
     * micClickListener.
     */
    private val permissionRequestCode = 200
    private val requiredPermissions = arrayOf<String>(Manifest.permission.RECORD_AUDIO)

    /**
     * Returns the row labels in display order; all entries resolve against the same string
     * resources whether read through the passed context or the activity. The combined labels (turn
     * on/off, mute/unmute, EPG) and all channels are not keys in buildButtonMap by their own
     * resource, so onCommandItemClicked translates them before sending.
     */
    private fun buildVoiceCommandList(app: Context): ArrayList<String> {
        return arrayListOf(
            app.getString(R.string.voice_command_turn_on_off),
            app.getString(R.string.voice_command_volume_up),
            getString(R.string.voice_command_volume_down),
            getString(R.string.voice_command_mute_unmute),
            getString(R.string.voice_command_program_up),
            getString(R.string.voice_command_program_down),
            getString(R.string.voice_command_all_channels),
            getString(R.string.voice_command_left),
            getString(R.string.voice_command_right),
            getString(R.string.voice_command_up),
            getString(R.string.voice_command_down),
            getString(R.string.voice_command_ok),
            getString(R.string.voice_command_menu),
            getString(R.string.voice_command_portal),
            getString(R.string.voice_command_internet),
            getString(R.string.voice_command_exit),
            getString(R.string.voice_command_back),
            getString(R.string.voice_command_play),
            getString(R.string.voice_command_pause),
            getString(R.string.voice_command_stop),
            getString(R.string.voice_command_record),
            getString(R.string.voice_command_red),
            getString(R.string.voice_command_green),
            getString(R.string.voice_command_yellow),
            getString(R.string.voice_command_blue),
            getString(R.string.voice_command_swap),
            getString(R.string.voice_command_teletext),
            getString(R.string.voice_command_source),
            getString(R.string.voice_command_epg),
            getString(R.string.voice_command_favorite),
            getString(R.string.voice_command_screen),
            getString(R.string.voice_command_info),
            getString(R.string.voice_command_language),
            getString(R.string.voice_command_subtitle),
            getString(R.string.voice_command_media)
        )
    }

    /**
     * Maps the upper-cased spoken form of each command to the button code sent in a RemoteCommand.
     * Several phrases share one code: turn on and turn off both give BUTTON_POWER, mute and unmute
     * give BUTTON_MUTE, and two stop phrases give BUTTON_STOP. If two resources hold the same
     * text, the later assignment wins. toUpperCase without an argument uses the default locale,
     * which is why the lint warning is suppressed.
     */
    @SuppressLint("DefaultLocale")
    private fun buildButtonMap() : Map<String, String> {
        val map = HashMap<String, String>();

        // The internet phrase maps to a URI-style string instead of a BUTTON_ code but still
        // travels through the same RemoteCommand path in sendRemoteCommand.
        val voiceCommandBrowserOpen = "browser://open"
        // internet
        map[applicationContext.getString(R.string.voice_command_internet).toUpperCase()] = voiceCommandBrowserOpen

        // ok
        map[applicationContext.getString(R.string.voice_command_ok).toUpperCase()] = "BUTTON_OK"

        // back
        map[applicationContext.getString(R.string.voice_command_back).toUpperCase()] = "BUTTON_BACK"

        map[applicationContext.getString(R.string.voice_command_left).toUpperCase()] = "BUTTON_LEFT"
        map[applicationContext.getString(R.string.voice_command_right).toUpperCase()] = "BUTTON_RIGHT"
        map[applicationContext.getString(R.string.voice_command_up).toUpperCase()] = "BUTTON_UP"
        map[applicationContext.getString(R.string.voice_command_down).toUpperCase()] = "BUTTON_DOWN"
        map[applicationContext.getString(R.string.voice_command_source).toUpperCase()] = "BUTTON_SOURCE"

        // turn off TV with power
        map[applicationContext.getString(R.string.voice_command_turn_off).toUpperCase()] = "BUTTON_POWER"

        // turn on TV with power
        map[applicationContext.getString(R.string.voice_command_turn_on).toUpperCase()] = "BUTTON_POWER"

        map[applicationContext.getString(R.string.voice_command_menu).toUpperCase()] = "BUTTON_MENU"
        map[applicationContext.getString(R.string.voice_command_exit).toUpperCase()] = "BUTTON_EXIT"
        map[applicationContext.getString(R.string.voice_command_play).toUpperCase()] = "BUTTON_PLAY"
        map[applicationContext.getString(R.string.voice_command_pause).toUpperCase()] = "BUTTON_PAUSE"
        map[applicationContext.getString(R.string.voice_command_stop).toUpperCase()] = "BUTTON_STOP"
        map[applicationContext.getString(R.string.voice_command_stop_2).toUpperCase()] = "BUTTON_STOP"
        map[applicationContext.getString(R.string.voice_command_record).toUpperCase()] = "BUTTON_RECORD"
        map[applicationContext.getString(R.string.voice_command_volume_up).toUpperCase()] = "BUTTON_VOL_UP"
        map[applicationContext.getString(R.string.voice_command_volume_down).toUpperCase()] = "BUTTON_VOL_DOWN"
        map[applicationContext.getString(R.string.voice_command_mute).toUpperCase()] = "BUTTON_MUTE"
        map[applicationContext.getString(R.string.voice_command_unmute).toUpperCase()] = "BUTTON_MUTE"
        map[applicationContext.getString(R.string.voice_command_program_up).toUpperCase()] = "BUTTON_PROG_UP"
        map[applicationContext.getString(R.string.voice_command_program_down).toUpperCase()] = "BUTTON_PROG_DOWN"
        map[applicationContext.getString(R.string.voice_command_portal).toUpperCase()] = "BUTTON_HOME"
        map[applicationContext.getString(R.string.voice_command_red).toUpperCase()] = "BUTTON_RED"
        map[applicationContext.getString(R.string.voice_command_yellow).toUpperCase()] = "BUTTON_YELLOW"
        map[applicationContext.getString(R.string.voice_command_blue).toUpperCase()] = "BUTTON_BLUE"
        map[applicationContext.getString(R.string.voice_command_green).toUpperCase()] = "BUTTON_GREEN"
        map[applicationContext.getString(R.string.voice_command_swap).toUpperCase()] = "BUTTON_SWAP"

        // epg
        map[applicationContext.getString(R.string.voice_command_epg_value).toUpperCase()] = "BUTTON_EPG"
        map[applicationContext.getString(R.string.voice_command_teletext).toUpperCase()] = "BUTTON_TEXT"
        map[applicationContext.getString(R.string.voice_command_favorite).toUpperCase()] = "BUTTON_FAV"
        map[applicationContext.getString(R.string.voice_command_info).toUpperCase()] = "BUTTON_INFO"
        map[applicationContext.getString(R.string.voice_command_screen).toUpperCase()] = "BUTTON_SCREEN"

        map[applicationContext.getString(R.string.voice_command_language).toUpperCase()] = "BUTTON_LANG"
        map[applicationContext.getString(R.string.voice_command_subtitle).toUpperCase()] = "BUTTON_SUBTITLE"

        map[applicationContext.getString(R.string.voice_command_media).toUpperCase()] = "BUTTON_MMEDIA"


        return map;
    }


    /**
     * Spacing comes from the default_padding dimension truncated to whole pixels (16.5px becomes
     * 16); the adapter gets this activity as its click listener.
     */
    private fun setupRecyclerView() {
        binding.rvVoiceCommands.apply {
            val dp = this.resources.getDimension(R.dimen.default_padding).toInt()
            addItemDecoration(MarginItemDecoration(dp))
            microphoneAdapter = MicrophoneAdapter(this@MicrophoneActivity.voiceCommands!!, this@MicrophoneActivity)
            this.adapter = microphoneAdapter
        }
    }

    /**
     * The view model is scoped to this activity, so it outlives configuration changes. Every view
     * state is rendered, while each command event is processed only when getContentIfNotHandled
     * yields content; a null result is skipped by the ?.let.
     */
    private fun observeViewModel() {
        microphoneViewModel = ViewModelProviders.of(this).get(MicrophoneViewModel::class.java)
        microphoneViewModel.viewState.observe(this, Observer { state -> handleViewState(state) })
        microphoneViewModel.eventCommand.observe(this, Observer { event ->
            event.getContentIfNotHandled()?.let { cmd -> processSpokenText(cmd) }
        })
    }

    companion object {
        private const val TAG = "MicrophoneActivity"
    }

    /**
     * The observer's value is nullable, so null states are dropped here and only real states reach
     * renderState.
     */
    private fun handleViewState(state: MicrophoneViewModel.ViewState?) {
        state?.let {
            renderState(state)
        }
    }

    /**
     * While listening, the speech button is disabled and the animated indicators are shown. When a
     * non-listening state arrives, the spoken text stays on screen for 3000 ms, then the prompt,
     * the enabled button and the hidden indicators return. The delayed block is posted once per
     * non-listening state and runs after the delay regardless of later states.
     */
    private fun renderState(state: MicrophoneViewModel.ViewState) {
        binding.writeSayingWords.text = state.spokenText.toUpperCase(Locale.getDefault())
        if (state.isListening) {
            binding.btnSpeech.isEnabled = false
            binding.gifImg.show()
            binding.btnMicIsActive.show()
            binding.btnMicIsActive.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_out))
        } else {
            Handler().postDelayed({
                binding.writeSayingWords.text = getString(R.string.voice_say_some_word)
                binding.btnSpeech.isEnabled = true
                binding.gifImg.hide()
                binding.btnMicIsActive.hide()
                binding.btnMicIsActive.clearAnimation()
            }, 3000)
        }
    }

    /**
     * Sends only while VSSuperTVCommunicator has a tv; otherwise the number is dropped with no
     * feedback. The empty onFailure means a failed send is not reported either.
     */
    private fun sendChannelCommand(number: String) {
        if (VSSuperTVCommunicator.getInstance().tv != null) {
            val channelCommand = object : SetChannelCommand(number) {
                override fun onFailure(statusCode: BaseCommand.StatusCode) {
                }
            }
            channelCommand.sendToTV(channelCommand)
        }
    }

    /**
     * Lower-casing first lets the literal "media" match any casing, for example "MEDIA", and
     * replaces it with the localized media phrase. The result is upper-cased again for the lookup.
     * The map is rebuilt on every call. Nothing is sent for an unknown phrase, an empty code or a
     * missing tv.
     */
    @SuppressLint("DefaultLocale")
    private fun sendRemoteCommand(cmd: String) {
        var cmdText = cmd.toLowerCase()

        // Media
        if (cmdText == "media") {
            cmdText = applicationContext.getString(R.string.voice_command_media)
        }

        // Look up the remote button for the spoken command
        var remoteCmd = buildButtonMap()[cmdText.toUpperCase()]

        if (remoteCmd != null && remoteCmd.isNotEmpty()) {
            // if the remote command is prepared
            if (VSSuperTVCommunicator.getInstance().tv != null) {
                val remoteCommand = object : RemoteCommand(remoteCmd) {
                    override fun onFailure(statusCode: BaseCommand.StatusCode) {
                    }
                }
                remoteCommand.sendToTV(remoteCommand)
            }
        }
    }

    /**
     * The pattern accepts an optional minus sign and an optional decimal part, so "12" and "-3.5"
     * count as channel numbers and are passed on as text, while "12a" goes to the remote path. The
     * screen phrase is compared case-insensitively and replaced by the resource text itself; all
     * other text is upper-cased before the lookup.
     */
    private fun processSpokenText(command: String) {
        val regExp = Regex("-?\\d+(\\.\\d+)?")
        val isChannelNumber = regExp.matches(command.toUpperCase(Locale.getDefault()))
        if (isChannelNumber) {
            // SEND COMMAND TO CHANNEL
            sendChannelCommand(command.toUpperCase(Locale.getDefault()))
        } else {
            // screen
            if (command.toUpperCase(Locale.getDefault()).toLowerCase(Locale.getDefault()) == getString(R.string.voice_command_screen).toLowerCase(Locale.getDefault())) {
                sendRemoteCommand(getString(R.string.voice_command_screen))
            } else {
                // SEND COMMAND TO REMOTE CONTROL TV
                sendRemoteCommand(command.toUpperCase(Locale.getDefault()))
            }
        }
    }

    /**
     * Chooses by the tapped row's button label, not by position. The all-channels row opens a
     * numeric field with the soft keyboard and sends the typed number. Every other row is turned
     * into a phrase for sendRemoteCommand.
     */
    override fun onCommandItemClicked(v: View, position: Int) {
        if (getString(R.string.voice_command_all_channels) == v.findViewById<Button>(R.id.text_speech).text.toString()) {
            findViewById<EditText>(R.id.channel_number_text)?.apply {
                show()
                text?.clear()
                requestFocus()
            }

            // Shows the keyboard for the channel field that was just made visible and focused.
            KeyboardUtils.showSoftInput(this, findViewById<EditText>(R.id.channel_number_text))

            findViewById<EditText>(R.id.channel_number_text)?.apply {

                // The watcher registered here is what triggers sending: each change to the field
                // restarts the countdown below.
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {
                        val text = s.toString()
                        // Only text of 1 to 4 characters is handled; an emptied field or longer
                        // input leaves any running countdown as it is and starts no new one.
                        if (text.isNotEmpty() && text.length in 1..4) {
                            // Only outer spaces are removed, so " 12 " becomes "12" but "1 2"
                            // keeps its inner space.
                            val cleanText = text.trimStart().trimEnd() // remove space

                            // update text
                            this@MicrophoneActivity.findViewById<TextView>(R.id.write_saying_words)?.apply {
                                this.text = cleanText
                            }

                            countDownTimer?.cancel()
                            // Restarts a 3000 ms countdown on each accepted edit: typing "1" then
                            // "12" within that time sends only 12. onTick does nothing, so only
                            // onFinish matters.
                            countDownTimer = object : CountDownTimer(3000, 1) {
                                override fun onTick(millisUntilFinished: Long) {
                                }

                                override fun onFinish() {
                                    // Text that is not an integer, such as "1 2", is not sent, but
                                    // the field is still closed. Converting through Int normalizes
                                    // "007" to "7" before it is sent.
                                    cleanText.toIntOrNull()?.let {
                                        // SEND COMMAND TO CHANNEL
                                        sendChannelCommand(it.toString())
                                    }

                                    // 2000 ms after the countdown ends, the field is removed, the
                                    // keyboard is hidden and the prompt text is restored.
                                    Handler().postDelayed({
                                        this@MicrophoneActivity.findViewById<EditText>(R.id.channel_number_text)?.apply {
                                            remove()
                                        }
                                        KeyboardUtils.hideSoftInput(this@MicrophoneActivity, this@MicrophoneActivity.findViewById<EditText>(R.id.channel_number_text))
                                        this@MicrophoneActivity.findViewById<TextView>(R.id.write_saying_words)?.apply {
                                            this.text = applicationContext.getString(R.string.voice_say_some_word)

                                        }

                                    }, 2000)

                                }
                            }.start()


                        }
                    }

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    }
                })
            }

            findViewById<EditText>(R.id.channel_number_text)?.apply {
                // The back key is consumed while the field has focus, so it does not leave the
                // activity. After 1000 ms the field loses focus and is removed, the keyboard is
                // hidden and the prompt is restored.
                setOnKeyListener(object : View.OnKeyListener {
                    override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            Handler().postDelayed({
                                this@MicrophoneActivity.findViewById<EditText>(R.id.channel_number_text)?.apply {
                                    clearFocus()
                                }

                                this@MicrophoneActivity.findViewById<EditText>(R.id.channel_number_text)?.apply {
                                    remove()
                                }

                                KeyboardUtils.hideSoftInput(this@MicrophoneActivity, this@MicrophoneActivity.findViewById<EditText>(R.id.channel_number_text))
                                this@MicrophoneActivity.findViewById<TextView>(R.id.write_saying_words)?.apply {
                                    this.text = applicationContext.getString(R.string.voice_say_some_word)

                                }

                            }, 1000)


                            return true
                        }
                        return false
                    }
                })

            }
        } else {
            // Combined labels become one concrete phrase: mute/unmute sends mute and turn on/off
            // sends turn on. Each maps to a toggle code (BUTTON_MUTE, BUTTON_POWER), so one phrase
            // covers both directions. EPG uses its separate value string, which is the key in the
            // map.
            if (v.findViewById<Button>(R.id.text_speech).text.toString() == getString(R.string.voice_command_mute_unmute)) {
                sendRemoteCommand(getString(R.string.voice_command_mute))
            } else if (v.findViewById<Button>(R.id.text_speech).text.toString() == getString(R.string.voice_command_turn_on_off)) {
                sendRemoteCommand(getString(R.string.voice_command_turn_on))
            } else if (v.findViewById<Button>(R.id.text_speech).text.toString() == getString(R.string.voice_command_epg)) {
                sendRemoteCommand(getString(R.string.voice_command_epg_value))
            } else {
                // Any other label is sent as shown; sendRemoteCommand upper-cases it for the
                // lookup, and a label with no map entry sends nothing.
                sendRemoteCommand(v.findViewById<Button>(R.id.text_speech).text.toString())
            }
        }
    }

    /**
     * The order matters: voiceCommands must exist before setupRecyclerView, and the view model
     * must be bound before the mic button can be tapped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_microphone)

        voiceCommands = buildVoiceCommandList(applicationContext)
        setupRecyclerView()
        observeViewModel()

        binding.btnSpeech.setOnClickListener(micClickListener)

        binding.fragmentMicrophoneBackButton.setOnClickListener {
            // The header back button runs the default back handling of the superclass.
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Removes any soft-input listener that KeyboardUtils holds for this activity.
        KeyboardUtils.unregisterSoftInputChangedListener(this);

        // Destroys the banner campaign created in the most recent onResume, if one exists.
        adCampaign?.destroy(this)

        // Any exception from destroying the recognizer is printed and not rethrown, so teardown
        // completes. This includes microphoneViewModel not being initialized. On a configuration
        // change the view model and its recognizer live on for the new instance.
        try {
            if (!isChangingConfigurations) microphoneViewModel.speechRecognizer.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The answer is kept in the view model so it survives recreation; an empty result array counts
     * as denied. If permission is held afterwards, the mic button is clicked again so the tap that
     * asked for it now starts listening. That click depends only on the stored flag, not on which
     * request code arrived.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            // If request is not cancelled, we may get the result;
            microphoneViewModel.permissionToRecordAudio = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        }
        if (microphoneViewModel.permissionToRecordAudio)
            binding.btnSpeech.performClick()
    }

    override fun onResume() {
        super.onResume()

        if (isDebugBuild(this@MicrophoneActivity)) {
            Log.d(TAG, "banner init")
        }
        // Empties the banner container before a new campaign is requested, so a resumed screen
        // starts without the previous banner view.
        findViewById<LinearLayout>(R.id.micBanner).removeAllViews()

        adCampaign?.destroy(this@MicrophoneActivity)
        // The earlier campaign is destroyed before its replacement is created, so each resume
        // leaves only the newest campaign referenced in adCampaign.
        adCampaign = RPSDK.initCampaignWithType(this@MicrophoneActivity, "3", "3", object : OnCampaignEventListener {
            // Only this overload carries a View; that banner is added to micBanner. The remaining
            // callbacks either log in debug builds or do nothing.
            override fun onLoaded(p0: String?, p1: Int, p2: View?) {
                if (isDebugBuild(this@MicrophoneActivity)) {
                    Log.d(TAG, "onLoaded")
                }
                findViewById<LinearLayout>(R.id.micBanner).addView(p2)
            }

            override fun onRewarded(p0: String?, p1: Int) {
            }

            override fun onFailed(p0: Int) {
                if (isDebugBuild(this@MicrophoneActivity)) {
                    Log.d(TAG, "onFailed: $p0")
                }
            }

            override fun onLoaded(p0: String?, p1: Int) {
            }

            override fun onShown(p0: String?, p1: Int) {
            }

            override fun onClicked() {
            }

        })
    }

}
