/*
 * Fetches the line list on the io scheduler and delivers it on the main thread, and it keeps the
 * last reply's etag between calls.
 */
package vpnlib.proxy.request

import core.proxy.ApiClient
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import vpnlib.model.LineListResult

/**
 * The line list (GET api/lines). With [Params.useCache] the request names the list loaded
 * before (If-None-Match); when the backend's list is unchanged it ends with BaseException(304).
 */
class LineListRequest {

    class Params(val useCache: Boolean)

    class Response(private val lineList: LineListResult) {
        fun lineList(): LineListResult = lineList
    }

    /**
     * Volatile because each request writes it on an io thread and a later call may read it from
     * another thread.
     */
    @Volatile
    private var etag: String? = null

    fun observe(params: Params): Observable<Response> =
        ApiClient.observe {
            val reply = ApiClient.call("GET", "api/lines", ifNoneMatch = if (params.useCache) etag else null)
            // Every reply replaces the etag, so a reply without one leaves no key for the next
            // cached call.
            etag = reply.etag
            Response(ApiClient.gson.fromJson(reply.body, LineListResult::class.java))
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
