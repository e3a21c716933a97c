/*
 * Times each connect attempt. reportStart stamps the clock and reports the style. reportResult
 * then reports the style, the outcome code and the elapsed milliseconds, and clears the stamp.
 * Both go to LogRecorder and TipHelper. startTime is the only shared state, so the calls are meant
 * to pair as start, then result.
 */
package com.valtavo.client.app.report

import app.core.base.common.util.LogRecorder
import com.valtavo.logic.core.bean.VPNActionStartStyle
import core.report.TipData
import core.report.TipHelper

/**
 * Connect statistics: when a connect attempt starts and how it ends (result code and time taken),
 * recorded through LogRecorder and reported through TipHelper.
 */
object ConnectReporter {

    /** Start time of the attempt in progress, 0 when none. */
    @Volatile
    private var startTime = 0L

    /** Forgets the attempt in progress, before the user starts a new one. */
    fun reset() {
        startTime = 0L
    }

    fun reportStart(style: VPNActionStartStyle) {
        startTime = System.currentTimeMillis()
        LogRecorder.record("ConnectReporter start: style=${style.value}")
        TipHelper.report(TipData().put("Style", style.value), 3, "Connect_Start")
    }

    /** [code] is the outcome of the attempt; the time taken is counted from [reportStart]. */
    fun reportResult(style: VPNActionStartStyle, code: Int) {
        // Without an earlier reportStart, or after reset, the duration is 0 rather than the time
        // since the epoch; e.g. start at 1000 and result at 4500 gives 3500.
        val duration = if (startTime == 0L) 0L else System.currentTimeMillis() - startTime
        startTime = 0L
        LogRecorder.record("ConnectReporter result: style=${style.value} code=$code duration=$duration")
        TipHelper.report(TipData().put("Style", style.value).put("Code", code).put("Duration", duration), 3, "Connect_Result")
    }
}
