/*
 * FireBaseCloudMessageService handles Firebase token refreshes. It stores the new token under the
 * key userFcmToken, but only once the app's startFirebaseMessaging() result reports success to its
 * subscriber. A write, plus a log entry through LogRecorder and AppLogger, happens only when the
 * token differs from the stored one. The error callback does nothing, so on failure the stored
 * token keeps its old value.
 */
package com.valtavo.logic.core.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.valtavo.logic.core.application.ADFreeBaseApplication
import app.core.base.common.util.AppLogger
import app.core.base.common.util.LogRecorder

class FireBaseCloudMessageService : FirebaseMessagingService() {

    override fun onCreate() {
        super.onCreate()
        AppLogger.log("FCM", "FCM onCreate")
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        ADFreeBaseApplication.app.startFirebaseMessaging().apply {
            // The first lambda is the success path and the second is the error path. The token is
            // captured from onNewToken, not taken from the emitted value.
            subscribe({ updateStoredToken(token, it) }) { ignoreError(it) }
        }
    }

    private fun ignoreError(throwable: Throwable) {}

    companion object {
        private fun updateStoredToken(token: String, isSuccessful: Boolean?) {
                val storedToken = ADFreeBaseApplication.storage.getString("userFcmToken", null)
                // Example: if the stored token is "a" and the new one is "a", nothing is written
                // or logged; a new token "b" overwrites it and logs once.
                if (storedToken != token) {
                    ADFreeBaseApplication.storage.putString("userFcmToken", token)
                    val message = "Success Starting FirebaseMessaging runtime with token: [Update onNewToken] $token"
                    LogRecorder.record(message)
                    AppLogger.log("ADFreeBaseApplication", message)
                }
        }
    }

}
