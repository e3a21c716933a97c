/*
 * Reports the device's connectivity and waits for a VPN network, as RxJava Observables over the
 * ConnectivityManager taken from the application. checkNetworkAsync reads the active network once
 * per subscription. waitVPNConnectedAsync scans the existing networks, then listens through a
 * callback that stays registered until the Observable ends. One eagerly built instance is shared
 * through getInstance.
 */
package com.valtavo.logic.core.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.valtavo.logic.core.application.ADFreeBaseApplication
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit

/** The device's network as ConnectivityManager sees it. */
class NetworkListenerHelper private constructor() {

    class NetworkState(val isConnected: Boolean)

    private fun connectivityManager(): ConnectivityManager =
        ADFreeBaseApplication.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** Whether the active network reaches the internet (its capabilities say so, or its info says connected). */
    @Suppress("DEPRECATION")
    fun checkNetworkAsync(): Observable<NetworkState> {
        // Nothing is queried until subscription, and the read runs on the subscribing thread
        // because no scheduler is set.
        return Observable.fromCallable {
            val cm = connectivityManager()
            val capabilities = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            // With no active network and no network info, the result is false.
            val connected = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true ||
                cm.activeNetworkInfo?.isConnected == true
            NetworkState(connected)
        }
    }

    /** Emits true once a VPN network is up (at once if one is up already); errors after [ms] without one. */
    @Suppress("DEPRECATION")
    fun waitVPNConnectedAsync(ms: Long): Observable<Boolean> {
        return Observable.create<Boolean> { emitter ->
            val cm = connectivityManager()
            // A VPN that is already up ends the Observable here, so no callback is registered.
            if (cm.allNetworks.any { isVpn(cm.getNetworkCapabilities(it)) }) {
                emitter.onNext(true)
                emitter.onComplete()
                return@create
            }
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    if (isVpn(cm.getNetworkCapabilities(network))) {
                        emitter.onNext(true)
                        emitter.onComplete()
                    }
                }

                // Catches a network whose VPN transport appears in its capabilities only after
                // onAvailable.
                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                    if (isVpn(networkCapabilities)) {
                        emitter.onNext(true)
                        emitter.onComplete()
                    }
                }
            }
            // NetworkRequest.Builder adds NOT_VPN by default, so it is removed here; otherwise no
            // VPN network could match.
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            cm.registerNetworkCallback(request, callback)
            // The emitter disposes itself on onComplete, and the timeout disposes it after ms
            // milliseconds, so the callback is unregistered either way; later onNext calls are
            // dropped.
            emitter.setCancellable { cm.unregisterNetworkCallback(callback) }
        }.timeout(ms, TimeUnit.MILLISECONDS)
    }

    private fun isVpn(capabilities: NetworkCapabilities?): Boolean =
        capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true

    companion object {
        private val instance = NetworkListenerHelper()

        @JvmStatic
        fun getInstance(): NetworkListenerHelper = instance
    }
}
