/*
 * Lets the user pick an image or video from the device gallery, or open a music share screen, and
 * shows the picked media in a fragment inside mediaLayout. Share buttons go through clickListener,
 * which on API 23+ checks READ_EXTERNAL_STORAGE and either asks for it with a per-button request
 * code or calls onShareClicked straight away. onRequestPermissionsResult maps those same codes
 * back to onShareClicked. onShareClicked starts a picker whose result, in onActivityResult,
 * becomes a fragment replace on the back stack. The screen also checks the TV link on create, and
 * sends an exit command to the TV on back when no fragment handles back.
 */
package com.welderia.smartcenter.presentation

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.PopupWindow
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.welderia.http.MediaServerServiceImpl
import com.welderia.smartcenter.R
import com.welderia.smartcenter.presentation.fragments.ImageFragment
import com.welderia.smartcenter.presentation.fragments.VideoFragment
import com.welderia.smartcenter.presentation.widgets.IOnBackPressed
import com.welderia.supertvcommunicator.BaseCommand
import com.welderia.supertvcommunicator.VSSuperTVCommunicator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MirrorActivity : AppCompatActivity() {


    /**
     * Kept so that code inside coroutine blocks, where this is the CoroutineScope, can still pass
     * the activity as a Context.
     */
    private val activity: MirrorActivity = this
    private var popupWindow: PopupWindow? = null
    /**
     * Set to 1 in onResume and 0 in onPause, so 1 means the activity is in the foreground.
     */
    var checkPopupWindow = 0
    private var tvCommunicator: VSSuperTVCommunicator = VSSuperTVCommunicator.getInstance()

    companion object {
        // Shared by every instance through the companion object and reset to 0 in onDestroy.
        var clickMirrorCounter: Int = 0
    }


    private fun exitDLNA() {
        // Send exit DLNA command to tv
        val exitCommand = object : BaseCommand("BUTTON_EXIT") {}
        // The anonymous subclass exists only to carry the BUTTON_EXIT name, and it is passed to
        // its own sendToTV.
        exitCommand.sendToTV(exitCommand)
    }

    /**
     * Request codes are 100 for image, 101 for video and 102 for music, and
     * onRequestPermissionsResult uses the same codes. Below API 23 the permission is granted at
     * install, so the click goes straight to onShareClicked.
     */
    private val clickListener = View.OnClickListener {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionCheck: Int = ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // The clicked view is matched by identity against a fresh findViewById. With the
                // permission missing, a click from any other view does nothing.
                if (it == findViewById<Button>(R.id.image_share))
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        100
                    )
                else if (it == findViewById<Button>(R.id.video_share))
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        101
                    )
                else if (it == findViewById<Button>(R.id.music_share))
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        102
                    )

            } else {
                onShareClicked(it)
            }
        } else {
            onShareClicked(it)
        }
    }

    /**
     * Dispatches by which button was passed in. Image and video open a system picker for a result,
     * and music opens MusicShareActivity directly.
     */
    private fun onShareClicked(view: View?) {
        if (view == findViewById<Button>(R.id.image_share)) {
            try {
                // Both fragments are marked so that onResume reopens only one of them. The other
                // gets the string "null", not a null reference, so its equality check there fails.
                imageFragment?.galleryMimeType = "image"
                videoFragment?.galleryMimeType = "null"
                val intent = Intent(this, MediaServerServiceImpl::class.java)
                // The media server service is stopped each time before the picker opens.
                stopService(intent)
                val getIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                getIntent.type = "image/*"
                // Request code 100 makes onActivityResult show imageFragment, and 101 does the
                // same for videoFragment.
                startActivityForResult(getIntent, 100)
            } catch (e: Exception) {
                e.printStackTrace()
                // A failure is only printed and logged to Crashlytics. The user sees nothing.
                FirebaseCrashlytics.getInstance().log("IMG ERROR")
            }
        } else if (view == findViewById<Button>(R.id.music_share)) {
            try {
                val intent = Intent(this, MusicShareActivity::class.java)
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().log("MUSIC ERROR")
            }
        } else if (view == findViewById<Button>(R.id.video_share)) {
            try {
                videoFragment?.galleryMimeType = "video"
                imageFragment?.galleryMimeType = "null"
                val intent = Intent(this, MediaServerServiceImpl::class.java)
                stopService(intent)
                val getIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                getIntent.type = "video/*"
                startActivityForResult(getIntent, 101)
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().log("VIDEO ERROR")
            }
        }
    }


    /**
     * ORs the bits in or masks them out with their inverse. For example, flags 0b0110 with bits
     * 0b0100 turned off gives 0b0010. Writing attributes back is what applies the change.
     */
    private fun setWindowFlag(activity: Activity, bits: Int, on: Boolean) {
        val win: Window = activity.window
        val winParams: WindowManager.LayoutParams = win.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        win.attributes = winParams
    }


    /**
     * Public access to the private popupWindow field, with no extra logic.
     */
    var mPopupWindow: PopupWindow?
        get() = popupWindow
        set(mPopupWindow) {
            popupWindow = mPopupWindow
        }


    private var imageFragment: ImageFragment? = null
    private var videoFragment: VideoFragment? = null

    /**
     * When true, the next onResume reopens the fragment chosen by galleryMimeType and clears the
     * flag, so the reopen happens once.
     */
    private var resumePending: Boolean = false
    /**
     * Holds the most recent transaction begun by onActivityResult or onResume.
     */
    private var pendingTransaction: FragmentTransaction? = null

    /**
     * Keeps the last picker result, null included, even when the result was cancelled.
     */
    var data: Intent? = null
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        this.data = data
        // Backing out of the picker opens no fragment.
        if (resultCode == Activity.RESULT_CANCELED) {
            return
        }
        when {
            // Only a successful pick that returns data opens a fragment, and unknown request codes
            // are ignored. The !! relies on onCreate having built both fragments.
            resultCode == Activity.RESULT_OK && data != null -> {
                if (requestCode == 100) {


                    val fragmentTransaction = supportFragmentManager.beginTransaction()
                    pendingTransaction = fragmentTransaction

                    // TAG serves as both the fragment tag and the back stack name, so a back press
                    // pops this replace.
                    fragmentTransaction.replace(R.id.mediaLayout, imageFragment!!, imageFragment!!.TAG)
                    fragmentTransaction.addToBackStack(imageFragment!!.TAG)
                    fragmentTransaction.commit()

                } else if (requestCode == 101) {


                    val fragmentTransaction = supportFragmentManager.beginTransaction()
                    pendingTransaction = fragmentTransaction

                    fragmentTransaction.replace(R.id.mediaLayout, videoFragment!!, videoFragment!!.TAG)
                    fragmentTransaction.addToBackStack(videoFragment!!.TAG)
                    fragmentTransaction.commit()

                }
            }
        }
    }

    /**
     * A fragment implementing IOnBackPressed handles back first. The stack is then popped only if
     * that did not finish the activity. Otherwise the default back runs and the TV is told to
     * exit.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.mediaLayout)
        if (fragment is IOnBackPressed) {
            fragment.onBackPressed()

            if (!isFinishing) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
            exitDLNA()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The translucent status flag must be cleared for the transparent statusBarColor below to
        // take effect.
        setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
        window.statusBarColor = Color.TRANSPARENT

        // With no TV it tries the last one on an IO thread and waits 500 ms for the connection. It
        // checks again on the main thread, and if there is still none it opens TVDetectActivity
        // with CLEAR_TOP. Closing the screen first cancels the wait.
        if (tvCommunicator.tv == null) {
            lifecycleScope.launch(Dispatchers.IO) {
                TVEstablisher.connectToLastTV()
                delay(500)

                withContext(Dispatchers.Main) {
                    if (tvCommunicator.getTV() == null) {
                        val intent = Intent(activity, TVDetectActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                    }
                }
            }
        }

        // The layout is set after the connection coroutine is launched. Safe calls skip any button
        // missing from the layout.
        setContentView(R.layout.activity_mirror)

        findViewById<Button>(R.id.image_share)?.setOnClickListener(clickListener)
        findViewById<Button>(R.id.video_share)?.setOnClickListener(clickListener)
        findViewById<Button>(R.id.music_share)?.setOnClickListener(clickListener)
        findViewById<Button>(R.id.follow_me)?.setOnClickListener {
            startActivity(Intent(this@MirrorActivity, FollowmeTVActivity::class.java))
        }
        findViewById<ConstraintLayout>(R.id.close)?.setOnClickListener {
            finish()
        }



        // New fragments are created on every onCreate. onActivityResult and onResume use them with
        // !!, so they must exist before any picker result comes back.
        imageFragment = ImageFragment()
        videoFragment = VideoFragment()

        MusicShareHelper.start(applicationContext)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Resets the shared counter when this activity instance is destroyed.
        clickMirrorCounter = 0
    }

    override fun onPause() {
        super.onPause()
        checkPopupWindow = 0
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // An empty grantResults, as when the permission dialog is cancelled, or a denial leaves
        // the screen unchanged.
        when (requestCode) {
            100 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    onShareClicked(findViewById<Button>(R.id.image_share))
            }
            102 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    onShareClicked(findViewById<Button>(R.id.music_share))
            }
            101 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    onShareClicked(findViewById<Button>(R.id.video_share))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        checkPopupWindow = 1
        if (resumePending) {

            resumePending = false

            // Video is checked before image. onShareClicked sets the other fragment to "null", so
            // after a pick at most one of the two matches.
            if (videoFragment?.galleryMimeType == "video") {

                val fragmentTransaction = supportFragmentManager.beginTransaction()
                pendingTransaction = fragmentTransaction

                fragmentTransaction.replace(R.id.mediaLayout, videoFragment!!, videoFragment!!.TAG)
                fragmentTransaction.addToBackStack(videoFragment!!.TAG)
                fragmentTransaction.commit()

            } else if (imageFragment?.galleryMimeType == "image") {

                val fragmentTransaction = supportFragmentManager.beginTransaction()
                pendingTransaction = fragmentTransaction

                fragmentTransaction.replace(R.id.mediaLayout, imageFragment!!, imageFragment!!.TAG)
                fragmentTransaction.addToBackStack(imageFragment!!.TAG)
                fragmentTransaction.commit()

            }


        }
    }
}
