// Stand-in for Amazon's Login with Amazon SDK (a sign-in service the app cannot reach here):
// authorize() never signs in; every request is answered "login cancelled" on the main thread,
// and logged. Only what the app calls.
package com.amazon.identity.auth.device.api.authorization

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.amazon.identity.auth.device.AuthError
import com.amazon.identity.auth.device.api.workflow.RequestContext

object AuthorizationManager {
    @JvmStatic
    fun authorize(request: AuthorizeRequest) {
        Log.i("LoginWithAmazon", "authorize ${request.scopes.map { it.name }}: cancelled (stand-in)")
        Handler(Looper.getMainLooper()).post {
            request.requestContext.listeners.toList().forEach {
                it.onCancel(AuthCancellation("Login with Amazon is not available"))
            }
        }
    }
}

class AuthorizeRequest private constructor(val requestContext: RequestContext, val scopes: List<Scope>) {
    class Builder(private val requestContext: RequestContext) {
        private val scopes = mutableListOf<Scope>()

        fun addScopes(vararg scope: Scope): Builder = apply { scopes.addAll(scope) }

        fun build(): AuthorizeRequest = AuthorizeRequest(requestContext, scopes)
    }
}

abstract class AuthorizeListener {
    abstract fun onSuccess(result: AuthorizeResult)
    abstract fun onError(error: AuthError)
    abstract fun onCancel(cancellation: AuthCancellation)
}

class AuthorizeResult(val authorizationCode: String?)

class AuthCancellation(val description: String)

class Scope(val name: String)

object ScopeFactory {
    @JvmStatic
    fun scopeNamed(name: String): Scope = Scope(name)
}
