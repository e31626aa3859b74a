/*
 * Creates a RequestContext for the activity and registers one authorize listener on it.
 * onLoginWithAmazon sends an authorize request for the alexa:all scope through that context, and
 * its success, error or cancellation arrives at the listener. Each outcome is moved to the UI
 * thread and told through showPopup. Only success also marks the TV registered and recolours the
 * views given to setAmazonLoginButton.
 */
package com.welderia.smartcenter.presentation.widgets

import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupWindow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.amazon.identity.auth.device.AuthError
import com.amazon.identity.auth.device.api.authorization.AuthCancellation
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult
import com.amazon.identity.auth.device.api.authorization.ScopeFactory
import com.amazon.identity.auth.device.api.workflow.RequestContext
import com.welderia.smartcenter.R
import com.welderia.supertvcommunicator.VSSuperTVCommunicator

/**
 * Links the TV to Alexa through Login with Amazon. The login button shows whether the TV is
 * registered; the outcome of a login is told in a popup while checkPopupWindow is 1 (the
 * screen is resumed).
 */
class AlexaConnector(private val activity: FragmentActivity) {
    /**
     * Any value but 1 makes showPopup drop the outcome without showing it.
     */
    var checkPopupWindow: Int = 1
    /**
     * Filled into each popup message as its format argument; empty until set.
     */
    var tvName: String = ""
    val requestContext: RequestContext? = RequestContext.create(activity)

    /**
     * Both stay null until setAmazonLoginButton; until then updateButtonIcon changes nothing.
     */
    private var loginButton: Button? = null
    private var alexaLayout: ConstraintLayout? = null
    private var popupWindow: PopupWindow? = null

    init {
        requestContext?.registerListener(object : AuthorizeListener() {
            override fun onSuccess(result: AuthorizeResult) {
                activity.runOnUiThread {
                    // Records the registration on the current TV, if any, before the button is
                    // redrawn; with no TV the button and popup still show success.
                    VSSuperTVCommunicator.getInstance().tv?.setAppValue("AlexaRegistered", true)
                    updateButtonIcon(true)
                    showPopup(R.string.dash_alexa_login_done)
                }
            }

            override fun onError(error: AuthError) {
                activity.runOnUiThread { showPopup(R.string.dash_alexa_login_failed) }
            }

            override fun onCancel(cancellation: AuthCancellation) {
                activity.runOnUiThread { showPopup(R.string.dash_alexa_login_cancelled) }
            }
        })
    }

    fun setAmazonLoginButton(button: Button?, layout: ConstraintLayout?) {
        loginButton = button
        alexaLayout = layout
    }

    fun updateButtonIcon(registered: Boolean) {
        loginButton?.setText(if (registered) R.string.dash_alexa_registered else R.string.dash_alexa_login)
        alexaLayout?.setBackgroundColor(
            ContextCompat.getColor(activity, if (registered) R.color.dash_alexa_registered else R.color.dash_alexa_login)
        )
    }

    fun onLoginWithAmazon() {
        // Without a request context no request is sent and no popup follows.
        val context = requestContext ?: return
        AuthorizationManager.authorize(
            AuthorizeRequest.Builder(context).addScopes(ScopeFactory.scopeNamed("alexa:all")).build()
        )
    }

    fun updateRegisteredStatus() {
        // A TV that is absent or not registered shows the login state.
        updateButtonIcon(VSSuperTVCommunicator.getInstance().tv?.amazon_registered == true)
    }

    fun resetPopupWindow() {
        popupWindow?.dismiss()
        popupWindow = null
    }

    private fun showPopup(message: Int) {
        if (checkPopupWindow != 1 || activity.isFinishing) return
        // A popup already open is dismissed first, so at most one of these is shown at a time.
        resetPopupWindow()
        val text = TextView(activity).apply {
            text = activity.getString(message, tvName)
            setPadding(48, 48, 48, 48)
            setTextColor(ContextCompat.getColor(activity, R.color.text_light))
            setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary))
            setOnClickListener { resetPopupWindow() }
        }
        // The window is focusable, so it takes input while open; it stays until tapped or reset.
        popupWindow = PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
        }
    }
}
