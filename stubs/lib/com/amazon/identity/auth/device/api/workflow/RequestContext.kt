// Stand-in for Amazon's Login with Amazon SDK (a sign-in service the app cannot reach here):
// the request context that holds the app's authorize listeners. Only what the app calls.
package com.amazon.identity.auth.device.api.workflow

import android.content.Context
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener

class RequestContext private constructor(val context: Context) {
    internal val listeners = mutableListOf<AuthorizeListener>()

    fun registerListener(listener: AuthorizeListener) {
        listeners.add(listener)
    }

    /** The real SDK delivers a finished browser login here; this stand-in has none pending. */
    fun onResume() {}

    companion object {
        @JvmStatic
        fun create(context: Context): RequestContext = RequestContext(context)
    }
}
