/*
 * On the main thread check() throws RemoteException, so the binder call that follows is never made
 * there; on any other thread it returns and does nothing.
 */
package com.valtavo.client.app.util

import android.os.Looper
import android.os.RemoteException

/** Binder calls to ProxyService block: they are made on io threads, never on the main thread. */
object ServiceCallGuard {
    /** Throws RemoteException when called on the main thread. */
    @JvmStatic
    fun check() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw RemoteException("binder call to the proxy service on the main thread")
        }
    }
}
