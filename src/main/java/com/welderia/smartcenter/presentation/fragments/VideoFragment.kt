/*
 * Lets the user pick a video on the phone, lists the other videos in the same folder, and hands
 * the chosen one to a DLNA renderer through MusicShareHelper while showing its playback progress.
 * onViewCreated turns the picked content Uri into a file path and builds an HTTP base address from
 * the local address and a free port. loadGalleryImages then starts MediaServerServiceImpl with the
 * folder's paths and fills the gallery on a background task. Sending runs through onConnected,
 * sendMediaItemToTV and setSelectedMediaItemToTV. The renderer callbacks come back here only while
 * the fragment is resumed, and a one-second TimerTask started on the playing status drives the
 * progress bar through fields shared with those callbacks.
 */
package com.welderia.smartcenter.presentation.fragments

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import com.welderia.entity.VSMediaItem
import com.welderia.http.AndroidLocalInetAddressResolver
import com.welderia.http.MediaServerServiceImpl
import com.welderia.http.Util
import com.welderia.smartcenter.MediaType
import com.welderia.smartcenter.R
import com.welderia.smartcenter.State
import com.welderia.smartcenter.databinding.LayoutFragmentVideoBinding
import com.welderia.smartcenter.presentation.MirrorActivity
import com.welderia.smartcenter.presentation.MusicShareHelper
import com.welderia.smartcenter.presentation.dlna.PicAdapter
import com.welderia.smartcenter.presentation.fragments.core.BaseFragment
import com.welderia.smartcenter.presentation.widgets.IOnBackPressed
import com.welderia.smartcenter.utilities.app.isDebugBuild
import com.welderia.smartcenter.utilities.extensions.hide
import com.welderia.smartcenter.utilities.extensions.remove
import com.welderia.smartcenter.utilities.extensions.show
import com.welderia.smartcenter.utilities.extensions.showDialog
import com.welderia.smartcenter.utilities.isTVActive
import com.welderia.supertvcommunicator.BaseCommand
import com.welderia.supertvcommunicator.VSSuperTVCommunicator
import com.welderia.vsdlna.VSDevice
import com.welderia.vsdlna.VSRendererControllerListener
import com.welderia.vsdlna.VSRendererStatusListener
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jupnp.model.ModelUtil
import org.jupnp.model.action.ActionInvocation
import org.jupnp.model.message.UpnpResponse
import org.jupnp.support.model.TransportState

class VideoFragment : BaseFragment(), VSRendererControllerListener, VSRendererStatusListener, IOnBackPressed {
    private var slideDownAnimation: Animation? = null
    /**
     * Repeating one-second task created by setTimerTask. It is cancelled on pause, stop,
     * transition and view destruction, and replaced each time playback reports playing.
     */
    private var positionTimerTask: TimerTask? = null
    /**
     * Last elapsed position in whole seconds. The timer task, getPositionInfoActionPerformed and
     * transitioningState all write it, and a value of 0 counts toward maxUnchangedTicks.
     */
    private var elapsedSeconds = 0
    /**
     * Track length in seconds, derived in setTimerTask from the item's millisecond duration. A
     * value of 0 means unknown and keeps the ticker off its position branch.
     */
    private var trackDurationSeconds = 0

    /**
     * Latch set once onConnected has configured the renderer for the selected device, so later
     * sends skip reconfiguration. It is cleared in onDestroyView.
     */
    private var rendererConnected = false
    /**
     * Raised by a failed Seek in actionFailed. The ticker then returns early for maxIgnoredTicks
     * ticks, counted in ignoredTicks, before it clears both.
     */
    private var seekFailed = false
    private var ignoredTicks = 0

    var mPopupWindow: PopupWindow? = null
    /**
     * 1 while the fragment is resumed, 0 after onPause.
     */
    var checkPopupWindow = 0
    var progressDialog: ProgressDialog? = null
    private lateinit var binding: LayoutFragmentVideoBinding
    /**
     * Kind of media this screen works on, compared case-insensitively with "image" and "video".
     * Nothing in this class assigns it, and when it is null onViewCreated stops after a format
     * toast.
     */
    var galleryMimeType: String? = null
    private var picAdapter: PicAdapter? = null
    private var connectivityManager: ConnectivityManager? = null
    private var networkInfo: NetworkInfo? = null
    private var alertDialogBuilder: AlertDialog.Builder? = null
    private var thumbnail: Bitmap? = null
    /**
     * Absolute file path read from the MediaStore DATA column of the picked item.
     */
    private var selectedMediaItemPath: String? = null
    private var serverPort = 0
    private var inetAddressResolver: AndroidLocalInetAddressResolver? = null
    private var baseLocalPath: String? = null
    private var progressBarInGallery: ProgressBar? = null
    private var selectedMediaItem: VSMediaItem? = null
    private var selectedItemIndex = 0
    private var selectedMediaItemName: String? = null
    private var beginningAnimationFinished = false
    /**
     * Becomes true only after the background load in loadGalleryImages finishes. Until then the
     * send button shows an error dialog instead of sending.
     */
    private var galleryLoaded = false

    private val superTVCommunicator: VSSuperTVCommunicator = VSSuperTVCommunicator.getInstance()
    /**
     * Allows one automatic play() retry after a failure whose status message starts with
     * "Internal". playActionPerformed re-arms it after every successful play.
     */
    private var ignoreActionFailure = true
    /**
     * Playback flags written by statusChanged and read by the play and pause buttons to decide
     * whether a TV key is sent.
     */
    private var videoPaused = false
    private var videoFinished = false
    private var videoPlaying = false
    /**
     * Consecutive ticks during which elapsedSeconds stayed 0. When it reaches maxUnchangedTicks
     * the ticker cancels itself, so a renderer that never reports progress stops being polled
     * after ten one-second ticks.
     */
    private var unchangedTicks = 0
    private val maxUnchangedTicks = 10
    /**
     * Milliseconds the sending dialog waits for the playing status before the timeout dialog is
     * shown.
     */
    private val timeoutMillis = 60000
    private var countDownTimer: CountDownTimer? = null

    /**
     * Ticks counted since setSelectedMediaItemToTV reset it to 0. The ticker raises it each second
     * and shows it as an estimated position when the renderer's position is missing or out of
     * range.
     */
    private var trackElapsedWithoutPosInfo = 1
    /**
     * One Timer thread runs every positionTimerTask of this fragment instance.
     */
    private val timer = Timer()
    /**
     * Maps a file extension to a media kind and is filled in onCreate; every entry is "video".
     * getMediaType looks keys up case-sensitively.
     */
    private val extensionMediaTypes = HashMap<String, String>()
    private val maxIgnoredTicks = 3

    val TAG = "VideoFragment"
    /**
     * Sends the volume only when the finger is lifted, so a drag produces one command rather than
     * one per step. A null bar sends 0.
     */
    private val volumeSeekListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}

        override fun onStartTrackingTouch(seekBar: SeekBar?) {}

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            MusicShareHelper.rendererController?.setVolume(seekBar?.progress ?: 0)
        }
    }
    private var galleryMediaItems = ArrayList<VSMediaItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The table is filled before any view exists, because onViewCreated and the gallery loader
        // classify every path through getMediaType.
        extensionMediaTypes["mp4"] = "video"
        extensionMediaTypes["mkv"] = "video"
        extensionMediaTypes["ts"] = "video"
        extensionMediaTypes["avi"] = "video"
        extensionMediaTypes["mpeg"] = "video"
        extensionMediaTypes["mov"] = "video"
        extensionMediaTypes["m4v"] = "video"
        extensionMediaTypes["3gp"] = "video"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.layout_fragment_video, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Hands renderer events back to MusicShareHelper. Unlike onPause, this uses !! on the
        // controller, so it expects one to exist.
        MusicShareHelper.rendererController!!.setEventListener(MusicShareHelper)
        MusicShareHelper.rendererController!!.setStatusListener(MusicShareHelper)
        // Clearing the latch makes the next view configure the renderer again through onConnected.
        rendererConnected = false
        ignoreActionFailure = false
        dismissProgressDialog()

        if (positionTimerTask != null) positionTimerTask!!.cancel()
        positionTimerTask = null
        // Stops the media server that loadGalleryImages started for this view.
        lifecycleActivity?.stopService(Intent(lifecycleActivity, MediaServerServiceImpl::class.java))
    }

    /**
     * The position timer serves every view of this fragment, so its thread ends with the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        // After this call the timer cannot schedule tasks again, which is acceptable because the
        // instance is finished.
        timer.cancel()
    }

    override fun onPause() {
        super.onPause()
        // Closes any popup and progress dialog so none outlives the paused screen.
        checkPopupWindow = 0
        if (mPopupWindow != null) mPopupWindow!!.dismiss()
        mPopupWindow = null
        if (progressDialog != null) progressDialog!!.dismiss()
        progressDialog = null
        // Renderer callbacks reach this fragment only between onResume and onPause; the rest of
        // the time MusicShareHelper receives them.
        MusicShareHelper.rendererController?.setEventListener(MusicShareHelper)
        MusicShareHelper.rendererController?.setStatusListener(MusicShareHelper)
    }

    override fun onResume() {
        super.onResume()
        checkPopupWindow = 1

        // Takes the renderer listeners back on every resume, including after returning from Wi-Fi
        // settings.
        MusicShareHelper.rendererController?.setEventListener(this)
        MusicShareHelper.rendererController?.setStatusListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        lifecycleActivity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE

        // The host must be a MirrorActivity, or the cast throws. Its data carries the picked item,
        // and when it is null the fragment sets up no listeners at all.
        val data = (lifecycleActivity as MirrorActivity).data

        if (data != null) {
            lifecycleActivity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
            AnimationUtils.loadAnimation(lifecycleActivity, R.anim.slideimageup)
            slideDownAnimation = AnimationUtils.loadAnimation(lifecycleActivity, R.anim.slideimagedown)
            slideDownAnimation?.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {}

                override fun onAnimationRepeat(animation: Animation?) {}
            })
            binding.videoVolumeSeekBar.setOnSeekBarChangeListener(volumeSeekListener)

            binding.imageVideoPlayButton.setOnClickListener(playerButtonClickListener)
            binding.imageVideoPauseButton.setOnClickListener(playerButtonClickListener)
            lifecycleActivity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
            // serverPort is chosen once per view and becomes part of every item uri through
            // baseLocalPath.
            serverPort = Util.getFreePortNumber()
            val wifiManager = lifecycleActivity?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            inetAddressResolver = AndroidLocalInetAddressResolver(wifiManager)
            // The text form of the resolved local address is split on "/", and element 1 is taken
            // as the host. A text without a "/" would leave only one element and make index 1
            // throw.
            val splittedAddress = "${inetAddressResolver?.localInetAddress}".split(Regex("/"))
                    .dropLastWhile { it.isEmpty() }.toTypedArray()
            baseLocalPath = splittedAddress[1]
            baseLocalPath = "http://" + baseLocalPath + ":" + serverPort + "/"

            // The adapter is created only when checkReachability returns true. Otherwise the user
            // sees the connection dialog first.
            if (checkReachability()) {
                picAdapter = PicAdapter(lifecycleActivity, R.styleable.PicGallery, 0, galleryMediaItems)
                binding.gallery.adapter = picAdapter
            }

            binding.videoItemProgress.isEnabled = false

            binding.imageBack.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    lifecycleActivity?.onBackPressed()
                }
            })

            // Sending needs both an active TV and a finished gallery load. On success it opens the
            // sending dialog with its timeout, starts the send chain and switches to the playing
            // layout before the renderer confirms.
            binding.loadVideoToTv.setOnClickListener {
                if (isTVActive()) {
                    if (!galleryLoaded) {
                        showDialog(childFragmentManager, State.DLNA_VIDEO_ERROR)
                    } else {
                        showSendingDialog()
                        setAnimationImageToTV()
                        sendMediaItemToTV()
                        updateTransferButtons(true)
                    }
                } else {
                    showDialog(childFragmentManager, State.NO_CONNECTION)
                    updateTransferButtons(false)
                }
            }

            // Leaving TV playback sends BUTTON_STOP if a video is playing, and BUTTON_EXIT
            // otherwise. Either way the idle layout is restored.
            binding.loadVideoToPhone.setOnClickListener {
                if (videoPlaying) {
                    stopCurrentVideo()
                } else {
                    exitDLNA()
                }
                setAnimationImageToPhone()
                updateTransferButtons(false)
            }

            // Picking a gallery entry only changes the preview and the selection. Nothing is sent
            // until the send button is pressed.
            binding.gallery.onItemClickListener = object: AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    setPreviewVisible(true)
                    dismissProgressDialog()
                    if (galleryMediaItems.size > 0) {
                        selectedMediaItem = galleryMediaItems.get(position)
                    }

                    selectedItemIndex = position

                    binding.preview.setImageBitmap(loadThumbnail(selectedMediaItem?.localPath!!))
                    binding.imageName.text = selectedMediaItem?.title
                    binding.loadVideoToTv.visibility = View.VISIBLE
                    binding.loadVideoToPhone.visibility = View.GONE
                }
            }

            val selectedContentUri = data.getData()
            var pathColumnIndex = 0
            val columnName = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Video.Media.DATA)

            if (isDebugBuild()) {
                Log.d("CURSOR", "selectedContentUri : " + selectedContentUri!!)
            }

            // Queries both DATA columns at once. The column that is read depends on
            // galleryMimeType.
            val cursor = selectedContentUri?.let { lifecycleActivity?.contentResolver?.query(it, columnName, null, null, null) }

            // With an unknown galleryMimeType, pathColumnIndex stays 0, which is the images DATA
            // column.
            if (cursor != null && galleryMimeType != null) {
                cursor.moveToFirst()
                if (galleryMimeType.equals("image", true)) {
                    pathColumnIndex = cursor.getColumnIndex(columnName[0])
                } else if (galleryMimeType.equals("video", true)) {
                    pathColumnIndex = cursor.getColumnIndex(columnName[1])
                }
                selectedMediaItemPath = cursor.getString(pathColumnIndex)
            } else {
                cursor?.close()
                Toast.makeText(lifecycleActivity, getString(R.string.not_suppport_dlna_format), Toast.LENGTH_SHORT).show()
                return
            }

            // A path whose extension is not in extensionMediaTypes ends setup with the format
            // dialog and the idle buttons.
            if (selectedMediaItemPath == null || getMediaType(selectedMediaItemPath) == null) {
                cursor.close()
                showDialog(childFragmentManager, State.DLNA_FORMAT_ERROR)
                updateTransferButtons(false)
                return
            } else if (MediaType.VIDEO == getMediaType(selectedMediaItemPath)) {
                val columns = arrayOf<String?>(MediaStore.Video.Media.DURATION )
                val durationCursor = lifecycleActivity?.contentResolver?.query(selectedContentUri!!, columns, null, null, null)!!
                durationCursor.moveToFirst()
                durationCursor.close()
            }

            if (selectedMediaItemPath != null) {
                var imageDirectoryPath: String? = null
                val fileFullPath = selectedMediaItemPath
                val fileFullPathLength = fileFullPath!!.length
                // For "/storage/emulated/0/DCIM/clip.mp4" the name "clip.mp4" is 8 characters
                // long, so the directory becomes the first length minus 9 characters,
                // "/storage/emulated/0/DCIM", and the name is "clip.mp4".
                val fileNameLength = fileFullPath.substring(fileFullPath.lastIndexOf("/") + 1, fileFullPathLength).length
                imageDirectoryPath = fileFullPath.substring(0, fileFullPathLength - fileNameLength - 1)
                selectedMediaItemName = fileFullPath.substring(fileFullPath.lastIndexOf("/") + 1,
                        fileFullPathLength)

                cursor.close()

                if (selectedMediaItemPath != null) {
                    binding.preview.setImageBitmap(loadThumbnail(selectedMediaItemPath!!))
                    // The gallery stays hidden until the background load in loadGalleryImages
                    // makes it visible again.
                    binding.gallery.visibility = View.INVISIBLE
                    binding.imageName.text = selectedMediaItemName
                }

                // Lists the sibling videos of the picked file. The picked file is matched among
                // them by name when the load ends.
                loadGalleryImages(imageDirectoryPath)
            }
        }

    }

    override fun currentVolumeReceived(currentVolume: Int) {
        // Renderer callbacks may arrive off the main thread, so the views are touched inside
        // runOnUiThread. The volume bar is enabled the first time a value arrives.
        lifecycleActivity?.runOnUiThread(object: Runnable {
            override fun run() {
                if (!binding.videoVolumeSeekBar.isEnabled) {
                    binding.videoVolumeSeekBar.isEnabled = true
                }
                binding.videoVolumeSeekBar.progress = currentVolume
            }
        })
    }

    override fun actionFailed(invocation: ActionInvocation<*>?, response: UpnpResponse?, s: String) {
        // Failures that arrive without a response are dropped.
        if (response == null) return

        // A failed seek shows a toast and makes the ticker skip a few ticks. It does not stop
        // playback or reset the transfer buttons.
        if (invocation != null && invocation.toString().contains("Seek")) {
            if (isDebugBuild()) Log.d("SEEK", "Cannot seek")
            lifecycleActivity?.runOnUiThread(object : Runnable {
                override fun run() {
                    seekFailed = true
                    Toast.makeText(lifecycleActivity, getString(R.string.not_start_dlna_title), Toast.LENGTH_SHORT).show()
                }
            })
            return
        }

        // An "Internal..." failure gets one play() retry, and clearing the flag makes a second
        // such failure take the error path below. Example: setMedia fails with an Internal
        // message, play() is retried, and if that play then fails the same way, the video is
        // stopped and the error dialog is shown.
        if (response.getStatusMessage().startsWith("Internal") && ignoreActionFailure == true) {
            if (isDebugBuild()) {
                Log.d("IMAGE VIDEO", "ACTION FAILED IGNORE ")
            }
            ignoreActionFailure = false
            MusicShareHelper.rendererController!!.play()
        } else {
            // For video, the error path stops the TV, shows the video error and resets the
            // buttons. For any kind, it closes the sending dialog, which also cancels the timeout.
            lifecycleActivity?.runOnUiThread(object : Runnable {
                override fun run() {
                    if (galleryMimeType.equals("video", true)) {
                        stopCurrentVideo()
                        showDialog(childFragmentManager, State.DLNA_VIDEO_ERROR)
                    }
                    dismissProgressDialog()
                    updateTransferButtons(false)
                }
            })
        }
    }

    /* Checks the Wi-Fi connection */
    fun checkReachability(): Boolean {
        // Checks only the Wi-Fi network. It returns false just when Wi-Fi info exists and is not
        // connected, so a null info counts as reachable.
        connectivityManager = lifecycleActivity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        networkInfo = connectivityManager?.getNetworkInfo(ConnectivityManager.TYPE_WIFI)

        if (networkInfo != null && !networkInfo!!.isConnected) {
            alertDialogBuilder = AlertDialog.Builder(lifecycleActivity)

            alertDialogBuilder!!.setTitle("Connection Problem")
                    .setMessage("There is no connection to any local network.")
                    .setPositiveButton("Continue Anyway", DialogInterface.OnClickListener { _, _ -> })
                    .setNegativeButton("Open Wifi Settings", object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            if (lifecycleActivity != null && !lifecycleActivity?.isFinishing()!!) {
                                val wifiSettings = Intent(Settings.ACTION_WIFI_SETTINGS)
                                startActivity(wifiSettings)
                            }
                        }

                    }).show();

            // "Continue Anyway" closes the dialog without further action. The method has already
            // returned false, so onViewCreated creates no adapter there.
            return false
        } else {
            return true
        }
    }

    /**
     * Tells the TV to leave the DLNA screen.
     */
    fun exitDLNA() {
        // A command is an anonymous BaseCommand built from a button key, and the same object is
        // passed to its own sendToTV.
        val exitDLNACommand = object : BaseCommand("BUTTON_EXIT") {}
        exitDLNACommand.sendToTV(exitDLNACommand)
    }

    /**
     * Launches on Dispatchers.Main, so renderer and timer callbacks may call it from any thread.
     * false restores the idle layout: send-to-TV and play visible, progress 0, remaining time
     * hidden. true shows return-to-phone, pause and the remaining time.
     */
    private fun updateTransferButtons(isSending: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            if (!isSending) {
                binding.loadVideoToPhone.remove()
                binding.loadVideoToTv.show()
                binding.imageVideoPlayButton.show()
                binding.imageVideoPauseButton.remove()
                binding.videoItemProgress.progress = 0
                binding.videoItemDurationEnd.hide()
            } else {
                binding.loadVideoToPhone.show()
                binding.loadVideoToTv.remove()
                binding.imageVideoPlayButton.remove()
                binding.imageVideoPauseButton.show()
                binding.videoItemDurationEnd.show()
            }
        }
    }

    /**
     * Also cancels the send timeout. Every path that closes the dialog — the playing status, a
     * failure or a return to the phone — therefore also stops the timeout dialog from appearing
     * later.
     */
    private fun dismissProgressDialog() {
        lifecycleActivity?.runOnUiThread(object : Runnable {
            override fun run() {
                if (progressDialog != null)
                    progressDialog!!.dismiss()
                if (countDownTimer != null) {
                    countDownTimer!!.cancel()
                    countDownTimer = null
                }
            }
        })
    }

    /**
     * Swaps the icons immediately, but sends a TV key only when the flags call for it. BUTTON_PLAY
     * is sent after a pause or a finish, and BUTTON_PAUSE only while playing.
     */
    var playerButtonClickListener: View.OnClickListener = View.OnClickListener { view ->
        if (isDebugBuild()) Log.d("VIDEO", "videoFinished : $videoFinished videoPaused  : $videoPaused")
        if (view.id == R.id.imageVideoPlayButton) {
            binding.imageVideoPauseButton.show()
            binding.imageVideoPlayButton.remove()

            if (videoPaused || videoFinished) {
                val playCommand = object : BaseCommand("BUTTON_PLAY") {}
                playCommand.sendToTV(playCommand)
            }
        } else if (view.id == R.id.imageVideoPauseButton) {
            binding.imageVideoPlayButton.show()
            binding.imageVideoPauseButton.remove()

            if (videoPlaying) {
                val pauseCommand = object : BaseCommand("BUTTON_PAUSE") {}
                pauseCommand.sendToTV(pauseCommand)
            }
        }
    }

    private fun listVideoFiles(directory: File): List<File> {
        val videoFiles = ArrayList<File>()
        // listFiles returns null for a path that is not a directory or cannot be read, and the !!
        // then throws. When galleryMimeType is not "video", the result is empty.
        for (child in directory.listFiles()!!) {
            if (isDebugBuild()) Log.d("FILE PATH", "filePath : " + child.absolutePath)

            if (galleryMimeType.equals("video", true)) {
                if (MediaType.VIDEO === getMediaType(child.absolutePath)) {
                    videoFiles.add(child)
                }
            }
        }

        return videoFiles
    }

    /**
     * Takes the text after the last ".". "clip.mp4" gives "mp4" and so VIDEO, while "CLIP.MP4"
     * gives "MP4" and so null. A path without a dot uses the whole string as the key, and a null
     * path gives null.
     */
    private fun getMediaType(mediaFileNameOrPath: String?): MediaType? {
        var mediaType: MediaType? = null
        var fileType: String? = null
        if (mediaFileNameOrPath != null) {
            fileType = mediaFileNameOrPath.substring(mediaFileNameOrPath.lastIndexOf(".") + 1, mediaFileNameOrPath.length)
        }

        if (isDebugBuild()) {
            Log.d("FILEFORMAT", "IMAGEVIDEO  : " + extensionMediaTypes.containsKey(fileType)+ " extension : "+fileType)
        }

        if (fileType != null && extensionMediaTypes.containsKey(fileType) &&
                extensionMediaTypes[fileType]!!.equals("video", true)) {
            mediaType = MediaType.VIDEO
        }

        return mediaType
    }

    override fun getPositionInfoActionPerformed() {
        if (galleryMimeType.equals("video", true)) {
            // Keeps elapsedSeconds in step with the renderer's reported position between ticks.
            val trackPositionInfo = MusicShareHelper.rendererController!!.mediaInfo.trackPosition
            elapsedSeconds = trackPositionInfo.trackElapsedSeconds.toInt()
        }
    }

    override fun pauseActionPerformed() {
        if (isDebugBuild()) Log.d("IMAGEVIDEO", "pauseActionPerformed")
        if (galleryMimeType.equals("video", true)) {
            // videoPaused is set here only if a ticker was running. statusChanged sets it from the
            // "paused" status as well.
            if (positionTimerTask != null) {
                positionTimerTask!!.cancel()
                videoPaused = true
            }
        }
    }

    override fun playActionPerformed() {
        // Re-arms the single "Internal" failure retry in actionFailed for the next action.
        ignoreActionFailure = true

        lifecycleActivity?.runOnUiThread(object : Runnable {
            override fun run() {
                if (isDebugBuild()) {
                    Log.d("VOLUME", "PLAY ACTION PERFORMED" + MusicShareHelper.rendererController!!.volume)
                }
                binding.videoVolumeSeekBar.progress = MusicShareHelper.rendererController!!.volume
            }
        })
    }

    override fun seekActionPerformed() {}

    /* Sends the selected media item to the selected renderer. */
    fun sendMediaItemToTV() {
        // A renderer that cannot be configured ends the send at once: the dialog closes, the error
        // is shown, the buttons reset and the device list is refreshed.
        if (!onConnected()) {
            dismissProgressDialog()
            showDialog(childFragmentManager, State.DLNA_VIDEO_ERROR)
            updateTransferButtons(false)
            refresh()
            return
        }

        videoFinished = false
        if (MusicShareHelper.selectedDevice != null) {

            if (isDebugBuild()) Log.d("GALLERY_ACTIVITY", "selectedDevice is not null")
            val rendererController = MusicShareHelper.rendererController!!
            val rendererState = rendererController.rendererState

            // A renderer that is playing or paused is stopped before the new media is set.
            if (TransportState.PLAYING == rendererState || TransportState.PAUSED_PLAYBACK == rendererState) {
                if (isDebugBuild()) Log.d("sendMediaItemToTV", "stopped before sendMediaItemToTV")
                MusicShareHelper.rendererController!!.stop()
            }

            setSelectedMediaItemToTV()
        } else {
            dismissProgressDialog()
            showDialog(childFragmentManager, State.DLNA_VIDEO_ERROR)
            refresh()
            updateTransferButtons(false)
        }
    }

    fun setSelectedMediaItemToTV() {
        // The estimated position starts again from 0 for the new media, and the first tick makes
        // it 1.
        trackElapsedWithoutPosInfo = 0
        lifecycleActivity?.runOnUiThread(object : Runnable {
            override fun run() {
                if (getMediaType(selectedMediaItemPath) == null) {
                    showDialog(childFragmentManager, State.DLNA_FORMAT_ERROR)
                    updateTransferButtons(false)
                }
                if (selectedMediaItem?.duration != null) {
                    selectedMediaItem?.duration = selectedMediaItem?.duration
                }
                // Hands the item, with the uri built in loadGalleryImages, to the renderer. Its
                // acceptance arrives as setAVTransportActionPerformed.
                MusicShareHelper.rendererController?.setMedia(selectedMediaItem)
            }
        })
    }

    override fun stopActionPerformed() {}

    override fun playbackFailed() {}

    override fun setAVTransportActionPerformed() {
        // Once the transport URI is set, play is requested. The layout and the ticker change only
        // when statusChanged later reports "playing".
        MusicShareHelper.rendererController?.play()
    }

    fun setAnimationImageToPhone() {
        lifecycleActivity?.runOnUiThread(object : Runnable {
            override fun run() {
                dismissProgressDialog()
            }
        })
    }

    private fun setMediaItemMimeType(videoItem: VSMediaItem, filePath: String) {
        // "clip.mp4" yields mime type "video/mp4". Files that are not video keep whatever mime
        // type the item already has.
        val extension = filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length)
        if (MediaType.VIDEO == getMediaType(filePath)) {
            videoItem.mimeType = "video/$extension"
            videoItem.setMediatype("video")
        }
    }

    fun setAnimationImageToTV() {
        // Posts EmptyRunnable, whose run does nothing.
        lifecycleActivity?.runOnUiThread(EmptyRunnable)
    }

    fun refresh() {
        // After the helper refreshes, this fragment registers itself again as event and status
        // listener.
        MusicShareHelper.refresh()
        MusicShareHelper.rendererController?.setEventListener(this)
        MusicShareHelper.rendererController?.setStatusListener(this)
    }

    fun loadGalleryImages(path: String) {
        // A fresh list replaces the old one, and the adapter bound in onViewCreated keeps the old
        // reference until onPostExecute binds a new adapter.
        galleryMediaItems = ArrayList()
        System.gc()

        val videoFiles = listVideoFiles(File(path))

        // The same file order is used for the served path list and for the item ids below.
        val videoPathList = arrayOfNulls<String>(videoFiles.size)
        var i = 0
        for (videoFile in videoFiles) {
            videoPathList[i] = videoFile.path
            i++
        }

        val imageServiceIntent = Intent(lifecycleActivity, MediaServerServiceImpl::class.java)
        imageServiceIntent.putExtra("serveList", videoPathList)
        // The media server receives every video path under the extra "serveList" before the items
        // that point at it are built.
        lifecycleActivity?.startService(imageServiceIntent)

        val loadImages = @SuppressLint("StaticFieldLeak")
        object : AsyncTask<Void, Void, String>() {
            override fun onPreExecute() {
                super.onPreExecute()
                galleryLoaded = false
                lifecycleActivity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        progressBarInGallery?.visibility = View.VISIBLE
                        progressDialog = ProgressDialog(lifecycleActivity)
                        progressDialog?.setCanceledOnTouchOutside(false)
                        progressDialog?.setMessage(lifecycleActivity?.resources?.getString(R.string.please_wait_continuous_process))
                        progressDialog?.show()
                    }
                })
            }

            override fun doInBackground(vararg params: Void): String? {
                if (isDebugBuild()) {
                    Log.d("ANIMATION", "LOAD START")
                }

                // Ids count only accepted files, so they run 0, 1, 2 … in list order.
                var id = 0
                for (videoFile in videoFiles) {
                    val filePath = videoFile.path

                    // The first check skips videos when the screen is in image mode, and the
                    // second skips unknown extensions.
                    if (MediaType.VIDEO == getMediaType(filePath) && galleryMimeType.equals("image", true)) continue
                    if (getMediaType(filePath) == null) continue

                    val fileName = videoFile.path.substring(videoFile.path.lastIndexOf("/") + 1, videoFile.path.length)

                    val videoItem = VSMediaItem()
                    videoItem.title = fileName
                    setMediaItemMimeType(videoItem, fileName)
                    videoItem.localPath= videoFile.path
                    videoItem.id= id
                    var encodedFileName: String? = null

                    try {
                        // The file name is URL-encoded so it fits in the uri path. URLEncoder
                        // writes a space as "+", so "my clip.mp4" becomes "my+clip.mp4".
                        encodedFileName = URLEncoder.encode(fileName, "UTF-8")
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }

                    videoItem.uri= baseLocalPath + encodedFileName
                    if (isDebugBuild()) {
                        Log.d("CURSOR","media duration : "+ videoItem.duration)
                    }

                    if (getMediaType(filePath) === MediaType.VIDEO) {
                        val projection = arrayOf<String?>(MediaStore.Video.Media.DURATION)
                        // The duration is looked up by exact DATA path. When MediaStore has no
                        // row, the duration is stored as "0".
                        val videoCursor = lifecycleActivity?.contentResolver?.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Video.Media.DATA + "=?", arrayOf(filePath), null)
                        videoCursor!!.moveToFirst()
                        if (videoCursor.count == 0) {
                            videoItem.duration= "0"
                        } else {
                            val duration = videoCursor.getString(
                                    videoCursor.getColumnIndex(projection[0]) / 1000)
                            videoItem.duration= duration
                        }
                        videoCursor.close()
                    }

                    galleryMediaItems.add(videoItem);
                    id++
                }

                return ""
            }

            override fun onPostExecute(result: String) {
                super.onPostExecute(result)
                if (isDebugBuild()) Log.d("ANIMATION", "LOAD END")
                progressBarInGallery?.visibility = View.INVISIBLE
                // The new adapter is bound on the main thread, which AsyncTask guarantees for
                // onPostExecute.
                picAdapter = PicAdapter(lifecycleActivity, R.styleable.PicGallery, 0, galleryMediaItems)
                binding.gallery.adapter = picAdapter
                binding.gallery.visibility = View.VISIBLE
                picAdapter?.notifyDataSetChanged()

                // Finds the picked file by a case-insensitive title match and uses index 0 when no
                // title matches. Example: titles ["a.mp4", "b.mp4"] and the picked name "B.MP4"
                // set 0 at i = 0 and then 1 at i = 1, where the loop breaks.
                for (i in 0 until galleryMediaItems.size) {
                    if (galleryMediaItems[i].title.equals(selectedMediaItemName, true)) {
                        selectedItemIndex = i
                        break
                    } else {
                        selectedItemIndex = 0
                    }
                }

                binding.gallery.setSelection(selectedItemIndex)
                if (galleryMediaItems.size > 0) {
                    selectedMediaItem = galleryMediaItems[selectedItemIndex]
                }

                beginningAnimationFinished = true
                // From here on the send button may actually send.
                galleryLoaded = true

                lifecycleActivity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        progressDialog?.dismiss()
                    }
                })
            }
        }

        loadImages.execute()
    }

    override fun statusChanged(status: String) {
        // The status text is matched case-insensitively. "stopped" ends the ticker, marks the
        // video finished and sends BUTTON_EXIT so the TV leaves the DLNA screen.
        if (status.equals("stopped", true)) {
            positionTimerTask?.cancel()
            videoFinished = true
            videoPaused = false
            videoPlaying = false
            exitDLNA()
        }

        // "playing" restarts the ticker, shows the playing layout and closes the sending dialog.
        // Closing the dialog also cancels the timeout, so the timeout dialog never follows a
        // successful start.
        if (status.equals("playing", true)) {
            if (isDebugBuild()) Log.d("IMAGEVIDEO", "status is playing")
            setTimerTask()
            updateTransferButtons(true)
            videoPlaying = true
            videoFinished = false
            videoPaused = false
            dismissProgressDialog()
        }

        if (status.equals("paused", true)) {
            if (isDebugBuild()) Log.d("IMAGEVIDEO", "status is paused")
            videoPlaying = false
            videoFinished = false
            videoPaused = true
        }
    }

    override fun transitioningState() {
        // Stops the ticker and takes the renderer's current position, so the next ticker continues
        // from there rather than from 0.
        if (galleryMimeType.equals("video", true)) {
            if (positionTimerTask != null) {
                positionTimerTask!!.cancel()
                val positionInfo = MusicShareHelper.rendererController!!.position!!
                elapsedSeconds = positionInfo.trackElapsedSeconds.toInt()
            }
        }
    }

    override fun volumeChanged() {
        // Mirrors renderer-side volume changes on the bar.
        lifecycleActivity?.runOnUiThread(object : Runnable {
            override fun run() {
                binding.videoVolumeSeekBar.progress = MusicShareHelper.rendererController!!.volume
            }
        })
    }

    override fun muteActionPerformed() {}

    /**
     * Cancels any running ticker before it schedules a new one, so repeated "playing" statuses
     * never leave two tasks updating the bar.
     */
    protected fun setTimerTask() {
        if (positionTimerTask != null) {
            positionTimerTask!!.cancel()
        }

        positionTimerTask = null

        // The duration is treated as milliseconds. A duration of "125000" gives a bar maximum and
        // trackDurationSeconds of 125, and the remaining-time label starts from 125 seconds.
        if (selectedMediaItem?.duration != null) {
            binding.videoItemProgress.max =selectedMediaItem?.duration!!.toLong().div(1000).toInt()
            trackDurationSeconds = selectedMediaItem?.duration!!.toLong().div(1000).toInt()
        }

        lifecycleActivity?.runOnUiThread(object : Runnable {
            override fun run() {
                if (trackDurationSeconds != 0 && selectedMediaItem?.duration != null)
                    binding.videoItemDurationEnd.text = ModelUtil.toTimeString(selectedMediaItem?.duration!!.toLong().div(1000))
            }
        })

        // Runs on the Timer thread once a second, starting immediately. It reads the renderer's
        // position, updates the bar, and posts the remaining-time label to the UI thread.
        positionTimerTask = object : TimerTask() {
            override fun run() {
                trackElapsedWithoutPosInfo++
                val curPosInfo = MusicShareHelper.rendererController!!.position

                // Ticks in which the renderer has never reported a nonzero position are counted. A
                // nonzero position resets the count.
                if (elapsedSeconds == 0) {
                    unchangedTicks++
                } else {
                    unchangedTicks = 0
                }

                // On the tenth such tick the task cancels its future runs, but this run still
                // finishes.
                if (unchangedTicks == maxUnchangedTicks) {
                    cancel()
                    unchangedTicks = 0
                }

                // After a failed seek, ticks with ignoredTicks at 0, 1 and 2 return early. On the
                // fourth tick the test fails and the code below clears the flag and the counter.
                if (seekFailed) {
                    if (ignoredTicks++ < maxIgnoredTicks) {
                        return
                    }
                }

                seekFailed = false
                ignoredTicks = 0
                // The position branch needs a known duration, an elapsed time not past it and a
                // position object. Example: with duration 125 and elapsed 40, the label shows 85
                // seconds left. With elapsed 130, the code falls through to the estimated branch.
                if (trackDurationSeconds != 0 && trackDurationSeconds >= elapsedSeconds && curPosInfo != null) {
                    if (isDebugBuild()) {
                        Log.d("IMAGEVIDEO", "IF : $elapsedSeconds trackElapsedTimeWithoutPosInfo      :  $trackElapsedWithoutPosInfo")
                    }
                    // The bar gets the previous tick's elapsedSeconds before the new position is
                    // read, so it trails the label by one tick.
                    binding.videoItemProgress.progress = elapsedSeconds
                    elapsedSeconds = curPosInfo.trackElapsedSeconds.toInt()

                    lifecycleActivity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            if (trackDurationSeconds != 0)
                                binding.videoItemDurationEnd.text = ModelUtil
                                        .toTimeString(((trackDurationSeconds - elapsedSeconds).toLong()))
                        }
                    })
                } else if (trackElapsedWithoutPosInfo != 0) {
                    // The estimated branch shows the tick count itself. For example, 7 ticks after
                    // setMedia with a duration of 125, the bar is at 7 and the label shows 118
                    // seconds left.
                    binding.videoItemProgress.progress = trackElapsedWithoutPosInfo

                    lifecycleActivity?.runOnUiThread (object : Runnable {
                        override fun run() {
                            if (trackDurationSeconds != 0)
                                binding.videoItemDurationEnd.text = ModelUtil
                                        .toTimeString(((trackDurationSeconds - trackElapsedWithoutPosInfo).toLong()))
                        }
                    })
                }
            }
        }
        timer.schedule(positionTimerTask!!, 0, 1000)
    }

    override fun deviceRemoved(device: VSDevice) {}

    override fun deviceAdded(device: VSDevice) {}

    fun onConnected(): Boolean {
        // Configures the renderer once per view, only if a device is selected and a controller
        // exists. It returns false when either is missing, and true on every later call until
        // onDestroyView.
        if (MusicShareHelper.selectedDevice != null && !rendererConnected) {
            val rendererController = MusicShareHelper.rendererController
            if (rendererController != null) {
                rendererController.configureSelectedRenderer(MusicShareHelper.selectedDevice)
                MusicShareHelper.rendererController?.setEventListener(this)
                MusicShareHelper.rendererController?.setStatusListener(this)

                rendererConnected = true
            }
        }
        return rendererConnected
    }

    fun stopCurrentVideo() {
        // Sends the TV's stop key. The resulting "stopped" status is handled in statusChanged.
        val stopCommand = object : BaseCommand("BUTTON_STOP") {}
        stopCommand.sendToTV(stopCommand)
    }

    /**
     * Back presses routed through IOnBackPressed do nothing here. The back image calls the
     * activity's onBackPressed directly.
     */
    override fun onBackPressed() = Unit

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Every configuration change requests sensor-driven landscape again.
        lifecycleActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    /**
     * Posts to the UI thread, so callers may run on any thread.
     */
    fun setPreviewVisible(preview: Boolean) {
        if (preview) {
            lifecycleActivity?.runOnUiThread(object : Runnable {
                override fun run() {
                    binding.preview.visibility= View.VISIBLE
                }
            })
        } else {
            lifecycleActivity?.runOnUiThread(object : Runnable {
                override fun run() {
                    binding.preview.visibility = View.INVISIBLE
                }
            })
        }
    }

    /* Loads the thumb for the selected media item. */
    private fun loadThumbnail(selectedFilePath: String): Bitmap? {
        // Paths with an unknown extension get no bitmap. For a video without a frame-grabbed
        // thumbnail, the bundled video_thumbnail drawable is used.
        getMediaType(selectedFilePath) ?: return null

        if (MediaType.VIDEO == getMediaType(selectedFilePath)) {
            thumbnail = ThumbnailUtils.createVideoThumbnail(selectedFilePath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND)
            if (thumbnail == null)
                thumbnail = BitmapFactory.decodeResource(lifecycleActivity?.resources, R.drawable.video_thumbnail)
        }
        return thumbnail
    }

    private fun showSendingDialog() {
        lifecycleActivity?.runOnUiThread(object : Runnable {
            override fun run() {
                // The new dialog is created before dismissProgressDialog runs. runOnUiThread runs
                // it at once on the UI thread, so the new dialog and any earlier timeout are
                // cancelled before this dialog is shown and its single countdown starts.
                progressDialog = ProgressDialog(lifecycleActivity)
                progressDialog?.setCanceledOnTouchOutside(false)
                dismissProgressDialog()
                progressDialog?.setMessage(lifecycleActivity?.resources?.getString(R.string.sending))
                progressDialog?.show()

                // Counts down timeoutMillis with one-second ticks that do nothing. Only onFinish
                // acts, and any earlier dismissProgressDialog cancels it.
                countDownTimer = object : CountDownTimer(timeoutMillis.toLong(), 1000) {
                    override fun onTick(millisUntilFinished: Long) {}

                    /** When the transfer proccess does not resulted in given time period, timeout dialog is displayed.  */
                    override fun onFinish() {
                        dismissProgressDialog()
                        showDialog(childFragmentManager, State.TIMEOUT)
                        updateTransferButtons(false)
                    }
                }
                countDownTimer?.start()
            }
        })
    }

    /**
     * Runnable whose run does nothing, posted by setAnimationImageToTV.
     */
    private object EmptyRunnable : Runnable {
        override fun run() {
        }
    }
}
