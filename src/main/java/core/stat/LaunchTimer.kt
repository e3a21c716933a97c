/*
 * Holds the launch time set by start; startTime stays null until start is called.
 */
package core.stat

/** When the app process was launched (wall-clock ms), for the time-to-first-screen report. */
object LaunchTimer {
    @Volatile
    private var startTime: Long? = null

    fun start() {
        startTime = System.currentTimeMillis()
    }

    fun startTime(): Long? = startTime
}
