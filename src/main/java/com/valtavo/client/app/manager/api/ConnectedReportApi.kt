/*
 * Posts a single connected flag to the backend and maps the reply to Response.
 */
package com.valtavo.client.app.manager.api

import core.proxy.ApiClient
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/** Reports that the VPN connected (POST api/reports/connected). */
class ConnectedReportApi {

    class Request(val connected: Boolean)

    /** [count]: the connected reports the backend holds now. */
    class Response(val count: Int = 0)

    /**
     * Returns the Observable without subscribing; subscription then happens on the io scheduler.
     */
    fun request(request: Request): Observable<Response> =
        ApiClient.observe { ApiClient.post("api/reports/connected", request, Response::class.java) }
            .subscribeOn(Schedulers.io())
}
