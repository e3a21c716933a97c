// Stand-in for the account sign-in service (its SDK and servers are not here): every sign-in
// reports that the service is not available here.
package com.signin.sdk

import android.app.Activity

object SignInClient {
    const val NOT_AVAILABLE = "Sign-in is not available here"

    /** Starts a sign-in; [onResult] gets (signed in, message). */
    fun signIn(activity: Activity, onResult: (Boolean, String) -> Unit) {
        onResult(false, NOT_AVAILABLE)
    }
}
