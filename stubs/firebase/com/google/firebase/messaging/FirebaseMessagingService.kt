// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (it needs Google's servers and Play services, which are not here).
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
