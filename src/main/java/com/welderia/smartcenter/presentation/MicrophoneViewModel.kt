/*
 * Wraps the platform speech recognizer in a view model that is also its listener, turning
 * recognizer callbacks into a ViewState and a one-shot event. startListening clears the old text
 * and error, then starts recognition with a free-form intent in the device language, with partial
 * results and up to five matches. Partial results update only spokenText, while final results also
 * post an Event on eventCommand. Both LiveData holders are created lazily on first read of their
 * getters. Until then, callback writes through the nullable backing fields are skipped, so read
 * viewState before starting.
 */
package com.welderia.smartcenter.presentation

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welderia.smartcenter.R
import java.util.Locale
import kotlin.math.absoluteValue

class MicrophoneViewModel(application: Application) : AndroidViewModel(application), RecognitionListener {

    /**
     * Set once in init from the current grant. Nothing shown here refreshes it later.
     */
    var permissionToRecordAudio: Boolean
    /**
     * The last level that triggered an update, not the last level received. It starts at 0.
     */
    private var lastRmsDb = 0f
    private var _viewState: MutableLiveData<ViewState>? = null
    private var _eventCommand: MutableLiveData<Event<String>>? =
        null

    val eventCommand: LiveData<Event<String>>
        get() {
            if (_eventCommand == null) {
                _eventCommand = MutableLiveData()
            }
            return _eventCommand!!
        }

    /**
     * Built eagerly from the application context, with this view model as listener, so every
     * RecognitionListener callback below arrives here.
     */
    val speechRecognizer =
        SpeechRecognizer.createSpeechRecognizer(application.applicationContext).apply {
            setRecognitionListener(this@MicrophoneViewModel)
        }

    private val recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {

        putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        )

        putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, application.packageName)

        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        // Only the language code is passed, such as "en", without the region.
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().language)
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
    }

    init {
        permissionToRecordAudio = hasRecordAudioPermission(application)
    }

    private fun hasRecordAudioPermission(application: Application) =
        ContextCompat.checkSelfPermission(
            application,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED


    /**
     * The absolute gap is truncated toward zero. For example, 5.9 against 4.0 gives 1.9, which
     * becomes 1.
     */
    private fun rmsDifference(new: Float, old: Float) = (old - new).absoluteValue.toInt()

    private fun initialViewState(): ViewState {
        return ViewState(
            spokenText = ". . .",
            isListening = false,
            error = null,
        )
    }

    val viewState: LiveData<ViewState>
        get() {
            if (_viewState == null) {
                _viewState = MutableLiveData()
                _viewState!!.value = initialViewState()
            }
            return _viewState!!
        }

    /**
     * Reads the backing field directly, so it returns false before viewState has been read even
     * once.
     */
    fun isListening() = _viewState?.value?.isListening ?: false

    override fun onReadyForSpeech(params: Bundle?) {
    }

    override fun onBeginningOfSpeech() {
    }

    override fun onRmsChanged(rmsdB: Float) {
        // A level must be above 4 and differ by more than 1 whole unit from the last accepted
        // level. From 0, a level of 6.5 gives 6 and is accepted. A following 7.9 gives 1 and is
        // ignored.
        if (rmsdB > 4) {
            if (rmsDifference(rmsdB, lastRmsDb) > 1) {
                lastRmsDb = rmsdB
                // Only this path sets rmsDbChanged to true. Every other state update resets it to
                // false.
                _viewState?.value = viewState.value?.copy(
                    rmsDbChanged = true
                )
            }
        }
    }

    override fun onBufferReceived(buffer: ByteArray?) {
    }

    override fun onEndOfSpeech() {
        // Only clears the listening flag. Recognized text arrives separately through onResults.
        updateListening(false)
    }

    /**
     * Network codes map to the network message. Server, client, speech-timeout and busy codes map
     * to the system message. The permission code maps to its own message, and any other code gets
     * a literal placeholder. Listening and the RMS flag are cleared in every case.
     */
    override fun onError(errorCode: Int) {
        _viewState?.value = viewState.value?.copy(
            error = when (errorCode) {
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                SpeechRecognizer.ERROR_NETWORK -> getApplication<Application>().resources.getString(
                    R.string.voice_alert_network_error
                )
                SpeechRecognizer.ERROR_SERVER,
                SpeechRecognizer.ERROR_CLIENT -> getApplication<Application>().resources.getString(
                    R.string.voice_alert_system_error
                )
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> getApplication<Application>().resources.getString(
                    R.string.voice_alert_system_error
                )
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> getApplication<Application>().resources.getString(
                    R.string.voice_alert_insufficient_permission
                )
                else -> "error_unknown"
            },
            isListening = false,
            rmsDbChanged = false
        )
    }

    override fun onResults(results: Bundle?) {
        deliverRecognitionResults(results, true)
    }

    override fun onPartialResults(partialResults: Bundle?) {
        deliverRecognitionResults(partialResults, false)
    }

    override fun onEvent(eventType: Int, params: Bundle?) {
    }

    /**
     * Only the first match is used. A null bundle or a missing or empty list yields an empty
     * string, and only final results emit a one-shot event.
     */
    private fun deliverRecognitionResults(bundle: Bundle?, deliverEvent: Boolean) {
        val matches =
            bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)

        _viewState?.value = viewState.value?.copy(
            spokenText = matches?.firstOrNull() ?: "",
            rmsDbChanged = false,
        )

        if (deliverEvent)
            // Posting a fresh Event for each final result lets observers consume it once through
            // getContentIfNotHandled, so a re-attached observer does not act on it again.
            _eventCommand?.value = Event(matches?.firstOrNull() ?: "")
    }

    private fun updateListening(listening: Boolean) {
        _viewState?.value = viewState.value?.copy(
            isListening = listening,
            rmsDbChanged = false,
        )
    }

    fun setListening(listening: Boolean) = run {
    }


    /**
     * The text and any earlier error are cleared before starting. isListening becomes true only if
     * startListening returns normally. An exception is printed and swallowed, leaving the text
     * empty and isListening unchanged.
     */
    fun startListening() {
        try {
            _viewState?.value = viewState.value?.copy(
                spokenText = "",
                error = null,
                rmsDbChanged = false,
            )
            speechRecognizer.startListening(recognizerIntent)
            updateListening(true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopListening() {
        speechRecognizer.stopListening()

        // Cleared right away, without waiting for onEndOfSpeech.
        updateListening(false)
    }

    /**
     * Updates go through copy, so fields not named in a copy call keep their previous values.
     */
    data class ViewState(
        val spokenText: String,
        val isListening: Boolean,
        val error: String?,
        val rmsDbChanged: Boolean = false,
    )

    open class Event<out T>(private val content: T) {

        var hasBeenHandled = false
            private set // Allow external read but not write

        /**
         * Returns the content and prevents its use again.
         */
        fun getContentIfNotHandled(): T? {
            // The first call returns the content and marks it handled. Every later call returns
            // null, so only one observer acts on a given event.
            return if (hasBeenHandled) {
                null
            } else {
                hasBeenHandled = true
                content
            }
        }
    }
}
