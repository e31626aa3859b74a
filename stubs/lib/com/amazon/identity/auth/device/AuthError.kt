// Stand-in for Amazon's Login with Amazon SDK (a sign-in service the app cannot reach here):
// the error type its authorize listener receives. Only what the app calls.
package com.amazon.identity.auth.device

class AuthError(message: String) : Exception(message)
