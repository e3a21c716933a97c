/*
 * Reads the network mode on the io scheduler and hands it over on the main thread, keeping the
 * last mode in memory for cached calls.
 */
package vpnlib.proxy.request

import core.proxy.ApiClient
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The network mode the backend recommends ("smart" or "global"; GET api/network-mode).
 * With [Params.useCache] a mode loaded before is answered from memory.
 */
class NetworkModeRequest {

    class Params(val useCache: Boolean)

    private class Reply(val mode: String? = null)

    @Volatile
    private var cached: String? = null

    fun execute(params: Params): Observable<String> =
        ApiClient.observe {
            // Read once into a local, so the null check and the returned value agree even if
            // another call writes cached in between.
            val held = cached
            if (params.useCache && held != null) {
                held
            } else {
                // A reply without a mode becomes "", which is cached too, so a later cached call
                // returns "" without asking again.
                val mode = ApiClient.get("api/network-mode", Reply::class.java).mode ?: ""
                cached = mode
                mode
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
