/*
 * A process-wide singleton, created eagerly, holding one instance each of the alive, log upload
 * and connected report APIs. Every getter returns the same shared object.
 */
package com.valtavo.client.app.manager

import com.valtavo.client.app.manager.api.AliveLogApi
import com.valtavo.client.app.manager.api.ConnectedReportApi
import com.valtavo.client.app.manager.api.UploadLogApi

/** The backend calls the VPN side makes (reports and log uploads); one instance per process. */
class ApiManager private constructor() {

    private val aliveLogApi = AliveLogApi()
    private val uploadLogApi = UploadLogApi()
    private val connectedReportApi = ConnectedReportApi()

    fun getAliveLogApi(): AliveLogApi = aliveLogApi

    fun getUploadLogApi(): UploadLogApi = uploadLogApi

    fun getConnectedReportApi(): ConnectedReportApi = connectedReportApi

    companion object {
        /**
         * Built when the companion initializes, before any getInstance call returns.
         */
        private val instance = ApiManager()

        @JvmStatic
        fun getInstance(): ApiManager = instance
    }
}
