package com.welderia.smartcenter.presentation

import android.content.Context
import android.util.Log
import com.welderia.entity.VSMediaItem
import com.welderia.supertvcommunicator.VSSuperTVCommunicator
import com.welderia.vsdlna.VSDevice
import com.welderia.vsdlna.VSRendererController
import com.welderia.vsdlna.VSRendererControllerListener
import com.welderia.vsdlna.VSRendererStatusListener
import org.jupnp.model.action.ActionInvocation
import org.jupnp.model.message.UpnpResponse

/**
 * Holds the DLNA renderer the phone shares media to: the TV's renderer when it is found, else the
 * first one found. It listens to the renderer whenever no share screen does: then a set media
 * is played as soon as the renderer has taken it, and the music queue moves on when a song ends.
 */
object MusicShareHelper : VSRendererControllerListener, VSRendererStatusListener {
    private const val TAG = "MusicShareHelper"

    var selectedDevice: VSDevice? = null
    var rendererController: VSRendererController? = null

    /** The songs being played one after another, and which of them is on. */
    private var queue: List<VSMediaItem> = emptyList()
    private var queuePosition = 0
    /** Set from sending a song until its Play is done, so that a stop meanwhile ends no song. */
    private var starting = false

    fun start(context: Context) {
        if (rendererController == null) {
            rendererController = VSRendererController()
            rendererController?.setEventListener(this)
            rendererController?.setStatusListener(this)
        }
        refresh()
    }

    /** Searches for renderers again. */
    fun refresh() {
        rendererController?.discover(this)
    }

    /** Plays items on the selected renderer one after another from position; false without a renderer. */
    fun play(items: List<VSMediaItem>, position: Int): Boolean {
        val device = selectedDevice ?: return false
        queue = items
        queuePosition = position
        starting = true
        rendererController?.configureSelectedRenderer(device)
        rendererController?.setMedia(items[position])
        return true
    }

    fun stop() {
        queue = emptyList()
        rendererController?.stop()
    }

    override fun deviceAdded(device: VSDevice) {
        Log.d(TAG, "renderer found: $device")
        if (selectedDevice == null || device.host == VSSuperTVCommunicator.getInstance().tv?.ipAddress) {
            selectedDevice = device
        }
    }

    override fun deviceRemoved(device: VSDevice) {
        if (selectedDevice?.udn == device.udn) selectedDevice = null
    }

    override fun setAVTransportActionPerformed() {
        rendererController?.play()
    }

    override fun actionFailed(invocation: ActionInvocation<*>?, response: UpnpResponse?, s: String) {
        Log.w(TAG, s)
    }

    /** A song that ends (stopped after playing) gives way to the next one of the queue. */
    override fun statusChanged(status: String) {
        if (status == "stopped" && !starting && queuePosition + 1 < queue.size) play(queue, queuePosition + 1)
    }

    override fun transitioningState() {}
    override fun volumeChanged() {}
    override fun currentVolumeReceived(currentVolume: Int) {}
    override fun playActionPerformed() {
        starting = false
    }

    override fun pauseActionPerformed() {}
    override fun stopActionPerformed() {}
    override fun seekActionPerformed() {}
    override fun muteActionPerformed() {}
    override fun getPositionInfoActionPerformed() {}
    override fun playbackFailed() {}
}
