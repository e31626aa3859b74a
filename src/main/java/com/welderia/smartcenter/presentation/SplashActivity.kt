/*
 * Chooses the first real screen after a two-second splash. onCreate reads the MAC address of the
 * last connected TV, then launches a main-thread coroutine. After the delay, that coroutine goes
 * to setup if no address is stored. Otherwise it asks the connection manager whether the TV being
 * connected is the last one; if so it shows a non-cancelable dialog before going to main, and if
 * not it goes straight to main. Meanwhile the welderia brand gets a splash layout, and debug
 * builds log the Firebase instance token or the failure to get it.
 */
package com.welderia.smartcenter.presentation

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.welderia.smartcenter.Brand
import com.welderia.smartcenter.R
import com.welderia.smartcenter.domain.settings.tv.TvSettingsOrchestrator
import com.welderia.smartcenter.domain.tv.TvConnectionManagerFactory
import com.welderia.smartcenter.utilities.OemDrawableHandler
import com.welderia.smartcenter.utilities.app.isDebugBuild
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class SplashActivity : AppCompatActivity() {

    /**
     * Uses the main dispatcher so code that runs after a delay can touch the dialog and start
     * activities directly. The scope is cancelled in onDestroy.
     */
    val activityScope = CoroutineScope(Dispatchers.Main)

    private fun navigateToMain() {
        val intent = Intent(this@SplashActivity, MainActivity::class.java)
        // finish() right after startActivity removes the splash, so Back does not return to it.
        intent.flags =Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    private fun navigateToSetup() {
        val intent = Intent(this@SplashActivity, SetupActivity::class.java)
        intent.flags =Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val tvSettingsOrchestrator = TvSettingsOrchestrator.getInstance(
                applicationContext)
        // Read once, before the coroutine starts. Null means no TV has been connected yet, which
        // routes to setup.
        val lastTvMacAddress = tvSettingsOrchestrator.lastTvConnectedMacAddress

        activityScope.launch {
            // The splash stays up for 2000 ms before any navigation decision is made.
            delay(2000)
            val connectionManager = TvConnectionManagerFactory.getManager(this@SplashActivity)

            if (lastTvMacAddress == null) {
                navigateToSetup()
                finish()
                return@launch
            }

            // The reconnect dialog appears only when the manager reports that the TV currently
            // connecting is the last TV. Every other case goes directly to main.
            if (connectionManager.isConnectingTvTheLastTv()) {
                val dialog = Dialog(this@SplashActivity)
                dialog.setContentView(R.layout.fragment_dialog_message)

                val title = dialog.findViewById<TextView>(R.id.mDialogTitle)
                title.text = getString(R.string.dialog_splash_title_text)

                val message = dialog.findViewById<TextView>(R.id.mDialogText)
                message.text = getString(R.string.dialog_splash_desc_text)

                val activeButton: Button = dialog.findViewById(R.id.mDialogActiveButton)
                val passiveButton: Button = dialog.findViewById(R.id.mDialogPassiveButton)

                // Closes the dialog, cancels the attempt in progress, starts a new one, then opens
                // the main screen 250 ms later.
                activeButton.setOnClickListener {
                    dialog.dismiss()
                    connectionManager.cancelConnectToTheLastTv()
                    connectionManager.connectToTheLastTv()

                    // Runs in activityScope, so if the activity is destroyed within the 250 ms the
                    // pending navigation is cancelled.
                    activityScope.launch {
                        delay(250)
                        navigateToMain()
                    }
                }

                passiveButton.setOnClickListener {
                    // Skipped if the activity is already finishing, so navigation cannot start
                    // twice.
                    if (!isFinishing) {
                        dialog.cancel()
                        navigateToMain()
                    }
                }

                // The dialog is not cancelable by Back or by an outside touch, so the user must
                // pick one of the two buttons.
                if (!isFinishing) {
                    dialog.setCancelable(false)
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.show()
                }
            } else {
                navigateToMain()
            }
        }

        // Only the welderia OEM sets a splash layout here, so other brands get no content view.
        if ("welderia".equals(Brand.OEM.name, ignoreCase = true)) {
            setContentView(R.layout.activity_splash)
            val splashImage = findViewById<ImageView>(R.id.splash_image)

            // The bundled logo is used only when no TV has been connected. This runs its own
            // getInstance lookup.
            if ((TvSettingsOrchestrator.getInstance(applicationContext).lastTvConnectedMacAddress) == null) {
                splashImage.setImageResource(com.welderia.smartcenter.R.drawable.splash_logo)
            }


            // If the OEM bitmap is available it is set last, so it replaces the logo chosen above.
            val splashLogoBitmap = OemDrawableHandler.SPLASHLOGO.data
            splashLogoBitmap?.let { splashImage.setImageBitmap(it) }
        }

       // The result arrives asynchronously, after onCreate returns. Both the success path and the
       // failure path log only in debug builds.
       FirebaseInstanceId.getInstance().instanceId
               .addOnCompleteListener(OnCompleteListener { task ->
                   if (!task.isSuccessful) {
                       if (isDebugBuild(this)) {
                           Timber.w("getInstanceId failed " + task.exception)

                       }
                       return@OnCompleteListener
                   }

                   // Log the instance ID token
                   if (isDebugBuild(this)) {
                       val token = task.result?.token
                       Timber.d("FCM TOKEN: " + token!!)
                   }
               })

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the splash delay and any pending 250 ms navigation, so nothing navigates from a
        // destroyed activity.
        activityScope.cancel()
    }
}
