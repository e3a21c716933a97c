/*
 * Sends a report built from the VPN session values in storage and maps the reply to Response.
 */
package com.valtavo.client.app.manager.api

import com.valtavo.client.app.manager.CurrentVPNStoreManager
import com.valtavo.logic.core.application.ADFreeBaseApplication
import core.proxy.ApiClient
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/** Reports the last VPN session (POST api/reports/alive). */
class AliveLogApi {

    /** The session values the VPN service stored, read when the request is made. */
    class Request {
        /**
         * Each field is read once, when the Request is constructed, so build it right before
         * request to get current values. Missing entries fall back to 0, to "", or to "-" for the
         * user country.
         */
        val startServiceConnTime: Long = ADFreeBaseApplication.storage.getLong("StartServiceConnTime", 0L)
        val sentBytes: Long = ADFreeBaseApplication.storage.getLong("ServiceSentByte", 0L)
        val receivedBytes: Long = ADFreeBaseApplication.storage.getLong("ServiceReceiveByte", 0L)
        val stopStyle: String? = ADFreeBaseApplication.storage.getString("KEY_VPN_STOP_STYLE", "")
        val userCountry: String? = CurrentVPNStoreManager.getInstance().getUserCountry("-")
        /**
         * This is the same key that CurrentVPNStoreManager.setServerCountryCode writes.
         */
        val nodeCountry: String? = ADFreeBaseApplication.storage.getString("net_line_connect_country_code", "")
    }

    /** [count]: the alive logs the backend holds now. */
    class Response(val count: Int = 0)

    /**
     * Subscription happens on the io scheduler; callers pick their own observeOn.
     */
    fun request(request: Request): Observable<Response> =
        ApiClient.observe { ApiClient.post("api/reports/alive", request, Response::class.java) }
            .subscribeOn(Schedulers.io())
}
