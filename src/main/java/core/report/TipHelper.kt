/*
 * Records each event as one log line holding channel, name and parameters.
 */
package core.report

import app.core.base.common.util.LogRecorder

/** Reports an app event: it is recorded in the app's log. */
object TipHelper {
    fun report(data: TipData, channel: Int, name: String) {
        LogRecorder.record("report[$channel] $name $data")
    }
}
