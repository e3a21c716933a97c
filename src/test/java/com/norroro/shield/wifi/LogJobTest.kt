/*
 * Tests the app's log flow end to end under Robolectric. Each test starts the app against the
 * local backend, then drives the home screen, the log screen or the VPN service through Screen and
 * TestHost. It then checks what the backend received, what the drawer label shows and what
 * LogRecorder holds. The backend's data and the stored base URL are shared by all tests, so a test
 * that changes them puts them back before it ends.
 */
package com.norroro.shield.wifi

import android.app.AlertDialog.BUTTON_POSITIVE
import android.view.View
import app.core.base.common.util.LogRecorder
import app.vpn.proxy.ProxyServiceManager
import com.valtavo.logic.core.bean.VPNActionStopStyle
import com.valtavo.logic.core.bean.VPNStatus
import com.norroro.shield.wifi.pages.home.HomeActivity
import com.norroro.shield.wifi.pages.log.ShowLogMsgActivity
import com.valtavo.logic.core.application.ADFreeBaseApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

/** The recorded log, its upload from the drawer, the backend's log level and the log screen. */
@RunWith(RobolectricTestRunner::class)
class LogJobTest {

    @Before
    fun start() {
        // startApp points storage at the backend and reruns init. A false result fails here, not
        // in a later and less clear assertion.
        assertTrue(TestHost.startApp())
    }

    /**
     * Polls with the default five-second timeout until the most recent toast has exactly this
     * text. Earlier toasts with the same text do not count.
     */
    private fun toast(text: String) = TestHost.await { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun drawerUploadSendsTheRecordedLogAndAppliesTheReply() {
        // The backend keeps every upload of the run, so counting first lets the later check look
        // only at uploads made by this test.
        val before = TestHost.backend.uploadedLogs().size
        val home = Screen.launch(HomeActivity::class.java)
        Screen.tap(home, "btn_home_drawer")
        assertTrue(Screen.view(home, "upload_log").isShown)
        Screen.tap(home, "upload_log")
        Screen.answer("Upload log", BUTTON_POSITIVE)
        assertTrue(toast("Log uploaded."))
        // single() fails if the tap produced no upload or more than one.
        val log = TestHost.backend.uploadedLogs().drop(before).single()
        assertEquals("user_upload_log", log.id)
        assertTrue(log.content, log.content.contains("app init success"))
        // the reply's announcement and log level
        assertTrue(TestHost.await { Screen.dialog()?.let { Screen.texts(it.window!!.decorView) }?.contains("Log received") == true })
        // The bracketed suffix is how the drawer shows a level other than info; the config test
        // below maps debug to this same text.
        assertEquals("Upload log [Debug]", Screen.text(home, "tv_up_log"))
    }

    @Test
    fun failedUploadOffersRetry() {
        val home = Screen.launch(HomeActivity::class.java)
        val url = ADFreeBaseApplication.storage.getString("api_base_url", null)
        // Binding port 0 takes a free port, and closing the socket at once leaves a port nothing
        // listens on, so the first upload fails to connect.
        val deadPort = ServerSocket(0).use { it.localPort }
        ADFreeBaseApplication.storage.putString("api_base_url", "http://127.0.0.1:$deadPort/")
        Screen.tap(home, "upload_log")
        Screen.answer("Upload log", BUTTON_POSITIVE)
        // The real URL goes back before the retry, so the retry tapped in the Network error dialog
        // reaches the backend.
        ADFreeBaseApplication.storage.putString("api_base_url", url)
        // Counted after the failed attempt, so the +1 below is the retry alone.
        val before = TestHost.backend.uploadedLogs().size
        Screen.answer("Network error", BUTTON_POSITIVE)
        // The progress overlay must be hidden once the retry has finished.
        assertEquals(View.GONE, Screen.view(home, "fl_show_progress").visibility)
        assertTrue(toast("Log uploaded."))
        assertEquals(before + 1, TestHost.backend.uploadedLogs().size)
    }

    @Test
    fun configLogLevelShowsInDrawerAndReachesTheService() {
        // This is the backend's live JSON object, so addProperty changes what the next config
        // request returns. The finally block resets it to info for the tests that follow.
        val config = TestHost.backend.data().getAsJsonObject("config")
        try {
            // Each pair maps a config level to the drawer label: info adds no suffix, while trace
            // and debug add one in brackets. Debug comes last so the connect check runs after the
            // label checks.
            for ((level, shown) in listOf("trace" to "Upload log [Trace]", "info" to "Upload log", "debug" to "Upload log [Debug]")) {
                config.addProperty("logLevel", level)
                val home = Screen.launch(HomeActivity::class.java)
                // A new HomeActivity is built per level, and the label is polled because it
                // changes only once the config reply has arrived.
                assertTrue(level, TestHost.await { Screen.text(home, "tv_up_log") == shown })
                if (level == "debug") {
                    // at debug level the service records its connect result into the log
                    TestHost.vpnConsent(true)
                    Screen.tap(home, "btn_connect")
                    assertTrue(TestHost.await(10000) { LogRecorder.readLog().contains("ProxyService connect succeeded") })
                    // The empty error handler swallows a failed stop; the await that follows is
                    // what proves the VPN stopped.
                    ProxyServiceManager.getInstance().stopVpnAsync(VPNActionStopStyle.BUTTON).subscribe({}, {})
                    assertTrue(TestHost.await { ProxyServiceManager.getInstance().getVpnStatusInfo().status == VPNStatus.STOPPED })
                }
            }
        } finally {
            config.addProperty("logLevel", "info")
        }
    }

    @Test
    fun logScreenShowsRecordedLinesNewestLast() {
        // Recorded before the page opens, so it must appear above the page's own load line.
        LogRecorder.record("first recorded line")
        val page = Screen.launch(ShowLogMsgActivity::class.java)
        assertTrue(TestHost.await { Screen.text(page, "tv_log_content").contains("load ShowLogMsgFragment") })
        val text = Screen.text(page, "tv_log_content")
        // The first line's index must be 0 or more (present) and below the load line's index
        // (older first). For example, 12 and 40 pass, while -1 or 55 fail.
        assertTrue(text, text.indexOf("first recorded line") in 0 until text.indexOf("load ShowLogMsgFragment"))
    }
}
