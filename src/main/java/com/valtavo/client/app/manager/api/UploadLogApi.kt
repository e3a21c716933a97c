/*
 * Posts a file's text to the backend under a log id.
 */
package com.valtavo.client.app.manager.api

import core.proxy.ApiClient
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.net.URLEncoder

/** Uploads the file at [Request.path] under the log id [Request.id] (POST api/logs?id=...). */
class UploadLogApi {

    class Request(val path: String, val id: String)

    /** [size]: the bytes the backend received. */
    class Response(val id: String? = null, val size: Long = 0L)

    fun request(request: Request): Observable<Response> =
        ApiClient.observe {
            /**
             * The whole file is read into memory as UTF-8 text within the lambda given to
             * ApiClient.observe.
             */
            val text = File(request.path).readText()
            /**
             * The id is URL-encoded, so an id of "a b&c" is sent as a+b%26c.
             */
            ApiClient.postText("api/logs?id=" + URLEncoder.encode(request.id, "UTF-8"), text, Response::class.java)
        }.subscribeOn(Schedulers.io())
}
