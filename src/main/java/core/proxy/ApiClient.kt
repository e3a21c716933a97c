/*
 * Sends every backend request over HttpURLConnection and converts JSON bodies to and from objects
 * with one shared Gson. get, post and postText all go through call. call builds the URL from
 * baseUrl, writes an optional body, maps non-2xx statuses to exceptions through failure and always
 * disconnects. observe wraps such a blocking call in an Observable for the use cases.
 */
package core.proxy

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.norroro.shield.wifi.R
import com.valtavo.logic.core.application.ADFreeBaseApplication
import com.valtavo.logic.core.bean.exception.BaseException
import com.valtavo.logic.core.bean.exception.UseCaseException
import io.reactivex.rxjava3.core.Observable
import java.net.HttpURLConnection
import java.net.URL

/**
 * The one HTTP+JSON client of the app's backend. The base URL is the string resource
 * `api_base_url`, or the storage key "api_base_url" when set.
 * A failed call throws [UseCaseException] with the backend's code when the backend answered
 * with an error body `{"code": ..., "message": ...}`, else [BaseException] with the HTTP status
 * (304 when a conditional request found the data unchanged).
 */
object ApiClient {

    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    class Reply(val code: Int, val body: String, val etag: String?)

    private class ErrorBody(val code: Int? = null, val message: String? = null)

    fun baseUrl(): String {
        val url = ADFreeBaseApplication.storage.getString("api_base_url", null)
            ?: ADFreeBaseApplication.app.getString(R.string.api_base_url)
        // A trailing slash is added when missing, so a stored value of "x" becomes "x/" and paths
        // such as "api/config" can be appended directly.
        return if (url.endsWith("/")) url else "$url/"
    }

    fun <T> get(path: String, type: Class<T>): T = gson.fromJson(call("GET", path).body, type)

    fun <T> post(path: String, body: Any?, type: Class<T>): T =
        gson.fromJson(call("POST", path, "application/json; charset=utf-8", gson.toJson(body)).body, type)

    fun <T> postText(path: String, text: String, type: Class<T>): T =
        gson.fromJson(call("POST", path, "text/plain; charset=utf-8", text).body, type)

    fun call(
        method: String,
        path: String,
        contentType: String? = null,
        body: String? = null,
        ifNoneMatch: String? = null
    ): Reply {
        val conn = URL(baseUrl() + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            // Connecting may take 10 s and each read 15 s before the call throws.
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("Accept", "application/json")
            if (ifNoneMatch != null) {
                conn.setRequestProperty("If-None-Match", ifNoneMatch)
            }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", contentType)
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // A 304 throws at once with a fixed message, before any body is read.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                throw BaseException(code, "not modified")
            }
            // Error statuses carry their body on errorStream, which can be null; in that case the
            // text is empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            if (code !in 200..299) {
                throw failure(code, text)
            }
            // Reading finishes here, before the finally block disconnects, so the returned Reply
            // needs no open connection.
            return Reply(code, text, conn.getHeaderField("ETag"))
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Status 400 with body {"code":-50,"message":"m"} yields UseCaseException(-50, "m"). A body
     * that is not a JSON object, or JSON without code, yields BaseException(400, raw body).
     */
    private fun failure(httpCode: Int, text: String): BaseException {
        val error = try {
            gson.fromJson(text, ErrorBody::class.java)
        } catch (e: JsonParseException) {
            null
        }
        val code = error?.code
        return if (code != null) UseCaseException(code, error.message) else BaseException(httpCode, text)
    }

    /**
     * Runs [block] when subscribed: emits its result (nothing when it is null), then completes;
     * an exception ends the Observable with that error.
     */
    fun <T : Any> observe(block: () -> T?): Observable<T> = Observable.create { emitter ->
        try {
            val result = block()
            if (result != null) {
                emitter.onNext(result)
            }
            emitter.onComplete()
        } catch (e: Exception) {
            // tryOnError does not pass the error to the global handler when the subscriber has
            // already disposed.
            emitter.tryOnError(e)
        }
    }
}
