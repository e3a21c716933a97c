/*
 * A singleton that fetches the server config as raw text and leaves parsing to its consumer.
 */
package com.valtavo.client.app.manager.config

import core.proxy.ApiClient
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/** Fetches the VPN engine's server config: the backend's JSON text as it is (GET api/server-config). */
class ServerConfigManager private constructor() {

    /**
     * The response body string is emitted unchanged, and subscription runs on the io scheduler.
     */
    fun fetchServerConfig(): Observable<String> =
        ApiClient.observe { ApiClient.call("GET", "api/server-config").body }
            .subscribeOn(Schedulers.io())

    companion object {
        private val instance = ServerConfigManager()

        @JvmStatic
        fun getInstance(): ServerConfigManager = instance
    }
}
