/*
 * Shows an image picked through the hosting MirrorActivity's intent, lists the other supported
 * images in the same folder in a Gallery, and sends the selected one to a DLNA renderer.
 * onViewCreated resolves the picked Uri to a file path through MediaStore and previews it. It then
 * calls loadGalleryImages, which starts MediaServerServiceImpl with the folder's image paths and
 * runs LoadGalleryImagesTask to build VSMediaItems whose uri is baseLocalPath plus the encoded
 * file name. The "to TV" button shows a progress dialog with a timeout, attaches this fragment as
 * listener on the shared MusicShareHelper.rendererController and calls setMedia; the controller's
 * callbacks then call play and, on "playing", swap the buttons and clear the progress.
 * supportedFileFormat must be filled in onCreate before getMediaType is used, and the controller's
 * listeners go back to MusicShareHelper in onPause and onDestroyView.
 */
package com.welderia.smartcenter.presentation.fragments

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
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
import android.widget.Gallery
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.welderia.entity.VSMediaItem
import com.welderia.http.AndroidLocalInetAddressResolver
import com.welderia.http.MediaServerServiceImpl
import com.welderia.http.Util
import com.welderia.smartcenter.R
import com.welderia.smartcenter.State
import com.welderia.smartcenter.presentation.MirrorActivity
import com.welderia.smartcenter.presentation.MusicShareHelper
import com.welderia.smartcenter.presentation.dlna.PicAdapter
import com.welderia.smartcenter.presentation.widgets.IOnBackPressed
import com.welderia.smartcenter.utilities.app.isDebugBuild
import com.welderia.smartcenter.utilities.extensions.showDialog
import com.welderia.supertvcommunicator.BaseCommand
import com.welderia.supertvcommunicator.VSSuperTVCommunicator
import com.welderia.vsdlna.VSDevice
import com.welderia.vsdlna.VSRendererControllerListener
import com.welderia.vsdlna.VSRendererStatusListener

import java.io.File

import org.jupnp.model.action.ActionInvocation
import org.jupnp.model.message.UpnpResponse
import org.jupnp.support.model.TransportState

class ImageFragment : Fragment(), VSRendererControllerListener, VSRendererStatusListener, IOnBackPressed {
    /**
     * getMediaType can return only IMAGE or null; VIDEO appears only in comparisons.
     */
    enum class MediaType {
        IMAGE, VIDEO
    }

    /**
     * Compared case-insensitively with "image" and "video"; while it is null, listImageFiles keeps
     * no files and onViewCreated takes the unsupported-format branch.
     */
    var galleryMimeType: String? = null
    var mActivity: Activity? = null
    /**
     * Free port from Util.getFreePortNumber, taken in onViewCreated and built into baseLocalPath.
     */
    var portNumber: Int = 0
    var ipResolver: AndroidLocalInetAddressResolver? = null
    var baseLocalPath: String? = null
    var conManager: ConnectivityManager? = null
    var wifiState: NetworkInfo? = null
    var builder: AlertDialog.Builder? = null
    var galleryAdapter: PicAdapter? = null
    var selectedMediaItem: VSMediaItem? = null
    /**
     * Index into galleryMediaItems, set by a gallery click or by the task's match on
     * selectedMediaItemName.
     */
    var selectedPosition: Int = 0
    private var selectedMediaItemPath: String? = null
    var selectedMediaItemName: String? = null
    /**
     * Set by showSendingProgress and cancelled and cleared by dismissProgressAndTimer.
     */
    private var sendingTimer: CountDownTimer? = null
    /**
     * True once onConnected has configured the renderer and attached listeners; reset in
     * onDestroyView so the next view configures again.
     */
    private var rendererConnected: Boolean = false
    private var slideDownAnimation: Animation? = null
    var mPopupWindow: PopupWindow? = null
    /**
     * 1 while resumed, 0 after onPause.
     */
    var checkPopupWindow: Int = 0
    var progressDialog: ProgressDialog? = null

    val TAG: String = "ImageFragment"

    /**
     * Maps a file extension to its kind. Keys are lowercase and the lookup in getMediaType is
     * case-sensitive, so an extension such as "JPG" gives null.
     */
    val supportedFileFormat = HashMap<String, String>()
    /**
     * Replaced by loadGalleryImages and filled by LoadGalleryImagesTask on its background thread
     * before the adapter is rebuilt.
     */
    var galleryMediaItems: ArrayList<VSMediaItem> = ArrayList()
    /**
     * Lets actionFailed retry play once after an "Internal..." failure; playActionPerformed sets
     * it again and onDestroyView clears it.
     */
    private var ignoreInternalFailure: Boolean = true



    /**
     * Obtains the communicator singleton when the fragment is constructed, before any command is
     * sent.
     */
    init {
        VSSuperTVCommunicator.getInstance()
    }

    /**
     * Posts to the UI thread, so renderer callbacks on other threads can call it. The dialog
     * reference is kept and only dismissed; the timer is cancelled and set to null so a later call
     * does nothing to it.
     */
    private fun dismissProgressAndTimer() {
        mActivity?.runOnUiThread(Runnable {
            if (progressDialog != null) {
                progressDialog!!.dismiss()
            }

            if (sendingTimer != null) {
                sendingTimer?.cancel()
                sendingTimer = null
            }
        })
    }

    /**
     * Looks only at direct children of parentDir, without recursion, and keeps a file only when
     * galleryMimeType is "image" and getMediaType rates it IMAGE. listFiles gives null for a path
     * that is not a readable directory, and the !! then throws NullPointerException.
     */
    private fun listImageFiles(parentDir: File): List<File> {
        val inFiles = ArrayList<File>()
        val files = parentDir.listFiles()
        for (file in files!!) {

            if (galleryMimeType.equals("image", ignoreCase = true)) {
                if (getMediaType(file.absolutePath) === MediaType.IMAGE) {
                    inFiles.add(file)
                }
            }
        }
        return inFiles
    }


    /**
     * The extension is the text after the last dot; with no dot, lastIndexOf is -1 and the whole
     * path becomes the key. "/sdcard/DCIM/b.png" gives "png" and so IMAGE, "/sdcard/DCIM/a.JPG"
     * gives "JPG" and so null, and a null path gives a null key and so null.
     */
    internal fun getMediaType(path: String?): MediaType? {
        var extension: String? = null
        if (path != null) {
            extension = path.substring(path.lastIndexOf(".") + 1, path.length)
        }

        if (isDebugBuild(this)) {
            Log.d("FILEFORMAT", "IMAGEVIDEO  : " + supportedFileFormat.containsKey(extension) + " extension : " + extension)
        }
        return if (!supportedFileFormat.containsKey(extension)) {
            null
        } else if (supportedFileFormat[extension].equals("image", ignoreCase = true)) {
            MediaType.IMAGE
        } else {
            null
        }
    }


    /**
     * Builds a progress dialog that a touch outside cannot close and a timer of sendTimeoutMillis
     * (50000 ms) ticking each second. If the timer runs out, it clears the progress and shows the
     * TIMEOUT dialog, but only while the activity is not finishing and the fragment is still
     * added.
     */
    private fun showSendingProgress() {
        mActivity?.runOnUiThread {
            progressDialog = ProgressDialog(mActivity)
            progressDialog!!.setCanceledOnTouchOutside(false)
            // Runs at once because this block is already on the UI thread, cancelling and clearing
            // any earlier timer before the new one is stored below.
            dismissProgressAndTimer()
            if (progressDialog != null) {
                progressDialog!!.setMessage(mActivity?.resources?.getString(R.string.sending))
            }
            progressDialog!!.show()
            sendingTimer = object : CountDownTimer(sendTimeoutMillis.toLong(), 1000) {
                override fun onFinish() {
                    dismissProgressAndTimer()
                    lifecycleActivity?.let {
                        if (!it.isFinishing && isAdded) {
                            showDialog(childFragmentManager, State.TIMEOUT)
                        }
                    }
                }

                override fun onTick(millisUntilFinished: Long) {

                }
            }
            sendingTimer!!.start()
        }
    }


    /**
     * Decodes the full-size file as ARGB_8888 and turns it by its EXIF orientation; values other
     * than the three rotations, flips included, leave it as decoded. A file that is not an image,
     * or any exception from decoding or from reading EXIF, gives null.
     */
    private fun loadRotatedBitmap(path: String?): Bitmap? {
        try {
            if (getMediaType(path) != null && getMediaType(path) === MediaType.IMAGE) {
                val options = BitmapFactory.Options()
                options.inPreferredConfig = Bitmap.Config.ARGB_8888
                var bitmap = BitmapFactory.decodeFile(path, options)
                val ei = ExifInterface(path!!)
                val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> bitmap = rotateImage(bitmap, 90f)

                    ExifInterface.ORIENTATION_ROTATE_180 -> bitmap = rotateImage(bitmap, 180f)

                    ExifInterface.ORIENTATION_ROTATE_270 -> bitmap = rotateImage(bitmap, 270f)
                }
                return bitmap
            } else {
                return null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }

    /**
     * For "a.jpg" this sets the mime type "image/jpg" and the media type "image"; an item whose
     * file is not rated IMAGE is left unchanged.
     */
    internal fun applyMediaTypeInfo(currentMediaItem: VSMediaItem, filename: String) {
        val extension = filename.substring(filename.lastIndexOf(".") + 1, filename.length)
        if (getMediaType(filename) === MediaType.IMAGE) {
            currentMediaItem.setMimeType("image/$extension")
            currentMediaItem.setMediatype("image")
        }
    }

    /**
     * Returns false, with a dialog offering to continue or to open Wi-Fi settings, only when Wi-Fi
     * network info exists and is not connected. Null info counts as reachable. mActivity must be
     * set, since the cast fails on null.
     */
    private fun checkReachability(): Boolean {
        val wifiCheck: Boolean
        conManager = mActivity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        wifiState = conManager!!.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        if (wifiState != null && !wifiState!!.isConnected) {
            builder = AlertDialog.Builder(this.mActivity)
            builder!!.setTitle("Connection Problem").setMessage("There is no connection to any local network.").setPositiveButton("Continue Anyway", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }).setNegativeButton("Open Wifi Settings") { _, _ ->
                lifecycleActivity?.let {
                    if (!it.isFinishing) {
                        startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                    }
                }
            }.show()
            wifiCheck = false
        } else {
            wifiCheck = true
        }

        return wifiCheck
    }

    /**
     * Returns a new filtered bitmap; for 90 and 270 degrees the width and height swap, so a
     * 4000x3000 source gives 3000x4000.
     */
    fun rotateImage(source: Bitmap, angle: Float): Bitmap? {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Starts the media server with every matching path in the folder as the "serveList" string
     * array, so the items' uris can be fetched from this device, then builds the items
     * asynchronously.
     */
    private fun loadGalleryImages(path: String) {
        this.galleryMediaItems = ArrayList()
        System.gc()
        val files: List<File> = listImageFiles(File(path))
        val servePaths = Array(files.size) { "" }
        var index = 0
        for (file in files) {
            servePaths[index++] = file.path
        }
        val intent = Intent(mActivity, MediaServerServiceImpl::class.java)
        intent.putExtra("serveList", servePaths)
        mActivity?.startService(intent)
        LoadGalleryImagesTask(this, files).execute()
    }

    /**
     * Configures the selected renderer at most once per view and attaches this fragment as its
     * listener. It returns false when no device is selected or no controller exists.
     */
    private fun onConnected(): Boolean {
        if (MusicShareHelper.selectedDevice != null && !rendererConnected && MusicShareHelper.rendererController != null) {
            MusicShareHelper.rendererController?.configureSelectedRenderer(MusicShareHelper.selectedDevice)
            if (mActivity != null) {
                MusicShareHelper.rendererController?.setEventListener(this)
                MusicShareHelper.rendererController?.setStatusListener(this)
            }
            rendererConnected = true
        }
        return rendererConnected
    }

    override fun pauseActionPerformed() {
        if (isDebugBuild(this)) {
            Log.d(TAG, "pauseActionPerformed")
        }
    }

    /**
     * Re-arms the one-time retry in actionFailed each time playback starts.
     */
    override fun playActionPerformed() {
        ignoreInternalFailure = true
        if (isDebugBuild(this)) {
            Log.d("VOLUME", "PLAY ACTION PERFORMED" + MusicShareHelper.rendererController?.volume)
        }
    }

    override fun seekActionPerformed() {
    }

    /**
     * setMedia from setSelectedMediaItemToTV ends here, and playback starts only once the
     * transport URI has been accepted.
     */
    override fun setAVTransportActionPerformed() {
        MusicShareHelper.rendererController?.play()
    }

    override fun stopActionPerformed() {
        if (isDebugBuild(this)) {
            Log.d(TAG, "stopActionPerformed")
        }
    }


    override fun currentVolumeReceived(currentVolume: Int) {

    }

    override fun volumeChanged() {
    }

    override fun muteActionPerformed() {
    }

    override fun getPositionInfoActionPerformed() {
    }

    override fun playbackFailed() {
    }

    /**
     * A null response is ignored. A failed Seek shows a toast, and the first failure whose status
     * starts with "Internal" retries play once. Every other failure shows the DLNA image error and
     * clears the progress.
     */
    override fun actionFailed(actionInvocation: ActionInvocation<*>?, upnpResponse: UpnpResponse?, s: String) {
        if (upnpResponse == null) {
            return
        }

        if (actionInvocation != null && actionInvocation.toString().contains("Seek")) {
            if (isDebugBuild(this)) {
                Log.d("SEEK", "Cannot seek")
            }
            lifecycleActivity?.runOnUiThread(Runnable {
                Toast.makeText(lifecycleActivity, this@ImageFragment.getString(R.string.not_start_dlna_title), Toast.LENGTH_SHORT).show()
            })
            return
        }

        if (upnpResponse.statusMessage.startsWith("Internal") && ignoreInternalFailure) {
            if (isDebugBuild(this)) {
                Log.d("IMAGE VIDEO", "ACTION FAILED IGNORE ")
            }
            ignoreInternalFailure = false
            MusicShareHelper.rendererController?.play()
            return
        }

        lifecycleActivity?.runOnUiThread(Runnable {
            showDialog(childFragmentManager, State.DLNA_IMAGE_ERROR)
            dismissProgressAndTimer()
        })
    }

    override fun transitioningState() {
    }

    /**
     * "playing" means the image reached the renderer: it hides the "to TV" button, shows "to
     * phone" and ends the progress and timeout.
     */
    override fun statusChanged(s: String) {
        if (s.equals("stopped", ignoreCase = true) && galleryMimeType.equals("video", ignoreCase = true)) {
            TODO()
        } else if (s.equals("playing", ignoreCase = true)) {
            mActivity?.runOnUiThread {
                if (view?.findViewById<View>(R.id.load_video_to_tv) != null) {
                    view?.findViewById<View>(R.id.load_video_to_tv)?.visibility = View.GONE
                }
                if (view?.findViewById<View>(R.id.load_video_to_phone) != null) {
                    view?.findViewById<View>(R.id.load_video_to_phone)?.visibility = View.VISIBLE
                }
            }
            dismissProgressAndTimer()
        }
    }

    override fun onBackPressed() {}

    override fun deviceAdded(vsDevice: VSDevice) {

    }

    override fun deviceRemoved(vsDevice: VSDevice) {

    }

    /**
     * mActivity must be a MirrorActivity, since the cast throws otherwise; its data intent carries
     * the picked Uri.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (mActivity != null) {
            mActivity!!.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
        }
        val intent = (mActivity as MirrorActivity).data
        val slideUp = AnimationUtils.loadAnimation(lifecycleActivity, R.anim.slideimageup)
        this.slideDownAnimation = AnimationUtils.loadAnimation(lifecycleActivity, R.anim.slideimagedown)
        this.slideDownAnimation?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

        if (mActivity != null) {
            mActivity!!.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
        }

        portNumber = Util.getFreePortNumber()
        ipResolver = AndroidLocalInetAddressResolver(mActivity?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        val localAddress = ipResolver!!.localInetAddress.toString()
        // the address prints as "host/ip"; keep the ip part
        baseLocalPath = localAddress.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
        baseLocalPath = "http://$baseLocalPath:$portNumber/"
        // The adapter starts on the still-empty list; LoadGalleryImagesTask replaces it once the
        // items are built.
        if (checkReachability()) {
            galleryAdapter = PicAdapter(this.mActivity, R.styleable.PicGallery, 0, this.galleryMediaItems)
            view.findViewById<Gallery>(R.id.gallery)?.adapter = galleryAdapter
        }

        view.findViewById<ImageView>(R.id.image_back)?.setOnClickListener { mActivity?.onBackPressed() }
        // Progress starts first so the timeout covers the whole send.
        view.findViewById<View>(R.id.load_video_to_tv)?.setOnClickListener {
            showSendingProgress()
            setAnimationImageToTV()
            sendMediaItemToTV()
        }

        view.findViewById<View>(R.id.load_video_to_phone)?.setOnClickListener {
            exitDLNA()
            setAnimationImageToPhone()
        }

        // A click previews the chosen item and shows the "to TV" button again, ending any pending
        // send progress.
        view.findViewById<Gallery>(R.id.gallery)?.setOnItemClickListener { _, _, position, _ ->
            setPreviewVisible(true)
            dismissProgressAndTimer()
            // On an empty list the previous selection is kept and only the position changes.
            if (galleryMediaItems.size > 0) {
                selectedMediaItem = galleryMediaItems[position]
            }
            selectedPosition = position
            if (view.findViewById<View>(R.id.preview) != null) {
                var bitmap: Bitmap? = null
                if (selectedMediaItem != null && selectedMediaItem!!.localPath != null) {
                    bitmap = loadRotatedBitmap(selectedMediaItem!!.localPath)
                }
                view.findViewById<ImageView>(R.id.preview).setImageBitmap(bitmap)
            }
            if (view.findViewById<View>(R.id.image_name) != null) {
                view.findViewById<TextView>(R.id.image_name).text = selectedMediaItem?.title
            }
            if (view.findViewById<View>(R.id.load_video_to_tv) != null) {
                view.findViewById<View>(R.id.load_video_to_tv).visibility = View.VISIBLE
            }
            if (view.findViewById<View>(R.id.load_video_to_phone) != null) {
                view.findViewById<View>(R.id.load_video_to_phone).visibility = View.GONE
            }
        }
        // Picked item's Uri from the intent MirrorActivity holds; a missing Uri leaves cursor null
        // and leads to the unsupported-format toast.
        val selectedImageUri = intent?.data

        // Get the path from the Uri
        val filePathColumn = arrayOf<String?>(MediaStore.Images.Media.DATA, MediaStore.Video.Media.DATA)
        var cursor: Cursor? = null
        if (selectedImageUri != null && mActivity != null)
            cursor = mActivity!!.contentResolver.query(selectedImageUri, filePathColumn, null, null, null)
        var bitmap: Bitmap?

        bitmap = null
        var oldItemPath: String
        if (cursor != null && galleryMimeType != null) {
            cursor.moveToFirst()
            // Only the image case reads a path, from column 0, MediaStore.Images.Media.DATA.
            if (galleryMimeType.equals("image", ignoreCase = true)) {
                val columnName = filePathColumn[0]
                selectedMediaItemPath = cursor.getString(cursor.getColumnIndex(columnName))
            }

            // "/sdcard/DCIM/a.jpg" gives the folder "/sdcard/DCIM" and the name "a.jpg"; the name
            // is later matched against item titles to pick the gallery position.
            if (selectedMediaItemPath != null && getMediaType(selectedMediaItemPath) != null) {
                oldItemPath = selectedMediaItemPath!!.substring(0, selectedMediaItemPath!!.lastIndexOf("/"))
                selectedMediaItemName = selectedMediaItemPath!!.substring(selectedMediaItemPath!!.lastIndexOf("/") + 1, selectedMediaItemPath!!.length)
                cursor.close()

                if (selectedMediaItemPath != null) {
                    if (view.findViewById<View>(R.id.preview) != null) {
                        bitmap = if (selectedMediaItemPath != null) loadRotatedBitmap(selectedMediaItemPath) else null
                        view.findViewById<ImageView>(R.id.preview).setImageBitmap(bitmap)
                    }
                    // The gallery stays hidden until LoadGalleryImagesTask makes it visible after
                    // building the items.
                    view.findViewById<Gallery>(R.id.gallery)?.visibility = View.INVISIBLE
                    view.findViewById<TextView>(R.id.image_name)?.text = selectedMediaItemName
                }
                if (oldItemPath != null) {
                    loadGalleryImages(oldItemPath)
                }
            } else {
                // The picked file's extension is not in supportedFileFormat, or no path was read.
                cursor.close()
                showDialog(childFragmentManager, State.DLNA_FORMAT_ERROR)
            }
        } else {
            cursor?.close()
            Toast.makeText(mActivity, getString(R.string.not_suppport_dlna_format), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Posts to the UI thread and does nothing once the fragment has no view.
     */
    private fun setPreviewVisible(visible: Boolean) {
        if (visible) {
            lifecycleActivity?.let {
                it.runOnUiThread {
                    if (view?.findViewById<View>(R.id.preview) != null) {
                        view?.findViewById<View>(R.id.preview)?.visibility = View.VISIBLE
                    }
                }
            }
        } else {
            lifecycleActivity?.let {
                it.runOnUiThread {
                    if (view?.findViewById<View>(R.id.preview) != null) {
                        view?.findViewById<View>(R.id.preview)?.visibility = View.INVISIBLE
                    }
                }
            }
        }
    }

    /**
     * Returns the buttons to the "to TV" state and ends any pending progress.
     */
    private fun setAnimationImageToPhone() {
        lifecycleActivity?.let {
            it.runOnUiThread {
                if (view?.findViewById<View>(R.id.load_video_to_phone) != null) {
                    view?.findViewById<View>(R.id.load_video_to_phone)?.visibility = View.GONE
                }

                if (view?.findViewById<View>(R.id.load_video_to_tv) != null) {
                    view?.findViewById<View>(R.id.load_video_to_tv)?.visibility = View.VISIBLE
                }

                dismissProgressAndTimer()
            }
        }
    }

    /**
     * Sends the "BUTTON_EXIT" command to the TV through BaseCommand.
     */
    fun exitDLNA() {
        val cmd = object : BaseCommand("BUTTON_EXIT") {}
        cmd.sendToTV(cmd)
    }

    private fun setAnimationImageToTV() {

    }

    /**
     * Checks selectedMediaItemPath, the originally picked file, rather than selectedMediaItem; the
     * format error dialog does not stop the setMedia call that follows.
     */
    private fun setSelectedMediaItemToTV() {
        mActivity?.runOnUiThread(Runnable {
            if (view?.findViewById<View>(R.id.image_name) != null) {
                view?.findViewById<TextView>(R.id.image_name)?.text = selectedMediaItem?.title
            }

            if (getMediaType(selectedMediaItemPath) == null) {
                showDialog(childFragmentManager, State.DLNA_FORMAT_ERROR)
            }

            if (selectedMediaItem?.duration != null) {
                selectedMediaItem?.duration = selectedMediaItem?.duration
            }
            MusicShareHelper.rendererController?.setMedia(selectedMediaItem)
        })
    }

    /**
     * Order: connect the renderer, stop it while it is playing or paused, then set the new media.
     * Without a connection or a selected device it ends the progress, shows an error and calls
     * refresh so the controller gets this fragment as listener again.
     */
    private fun sendMediaItemToTV() {
        if (!onConnected()) {
            dismissProgressAndTimer()
            showDialog(childFragmentManager, State.DLNA_IMAGE_ERROR)
            refresh()
            return
        }
        if (MusicShareHelper.selectedDevice != null) {
            val rendererState = MusicShareHelper.rendererController?.rendererState
            if (TransportState.PLAYING == rendererState || TransportState.PAUSED_PLAYBACK == rendererState) {
                if (isDebugBuild(this)) {
                    Log.d("sendMediaItemToTV", "stopped before sendMediaItemToTV")
                }
                MusicShareHelper.rendererController?.stop()
            }
            setSelectedMediaItemToTV()
        } else {
            dismissProgressAndTimer()
            showDialog(childFragmentManager, State.DLNA_FORMAT_ERROR)
            refresh()
        }
    }

    /**
     * Calls MusicShareHelper.refresh and then attaches this fragment again as event and status
     * listener.
     */
    fun refresh() {
        MusicShareHelper.refresh()
        MusicShareHelper.rendererController?.setEventListener(this)
        MusicShareHelper.rendererController?.setStatusListener(this)
    }

    /**
     * The formats must be filled before onViewCreated calls getMediaType; mActivity is captured
     * here for the rest of the fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportedFileFormat["jpeg"] = "image"
        supportedFileFormat["jpg"] = "image"
        supportedFileFormat["png"] = "image"
        this.mActivity = lifecycleActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_fragment_image, container, false)
    }

    /**
     * Hands the listeners back to MusicShareHelper and resets both flags, so a new view configures
     * the renderer again; then it stops the media server that loadGalleryImages started.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (isDebugBuild(this)) {
            Log.d("IMAGEVIDEO", "onDestroy")
        }
        MusicShareHelper.rendererController?.setEventListener(MusicShareHelper)
        MusicShareHelper.rendererController?.setStatusListener(MusicShareHelper)
        this.rendererConnected = false
        this.ignoreInternalFailure = false
        lifecycleActivity?.let {
            it.stopService(Intent(lifecycleActivity, MediaServerServiceImpl::class.java))
        }
    }

    /**
     * Closes the popup and the progress dialog and returns the listeners to MusicShareHelper while
     * the fragment is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        checkPopupWindow = 0
        if (mPopupWindow != null) {
            mPopupWindow!!.dismiss()
        }
        mPopupWindow = null
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
        progressDialog = null
        MusicShareHelper.rendererController?.setEventListener(MusicShareHelper)
        MusicShareHelper.rendererController?.setStatusListener(MusicShareHelper)
    }

    /**
     * Takes the listener role back from MusicShareHelper while in the foreground.
     */
    override fun onResume() {
        super.onResume()
        checkPopupWindow = 1
        MusicShareHelper.rendererController?.setEventListener(this)
        MusicShareHelper.rendererController?.setStatusListener(this)
    }

    companion object {
        /**
         * Send timeout in milliseconds: 50000 means 50 seconds before the TIMEOUT dialog appears.
         */
        private const val sendTimeoutMillis: Int = 50000
    }
}
