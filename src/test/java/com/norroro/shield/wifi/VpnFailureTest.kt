/*
 * Checks how failures that come from the backend's data and the proxy engine reach the user. For
 * each case it checks the dialog shown, the final STOPPED status, where a dialog button leads, and
 * whether a connect error log is uploaded. Tests edit the backend's live data inside
 * synchronized(backend), the monitor that every BackendServer request takes, so a change never
 * lands mid-request; a finally restores it. Uploaded logs and connected reports are counted before
 * a step and compared after it, since the server's lists only grow.
 */
package com.norroro.shield.wifi

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.norroro.shield.wifi.pages.line.SelectLineActivity
import com.valtavo.client.app.manager.CurrentVPNStoreManager
import com.valtavo.logic.core.application.ADFreeBaseApplication
import com.valtavo.logic.core.bean.VPNStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Failures computed by the engine and backend stand-ins from their data, as the user sees them. */
@RunWith(RobolectricTestRunner::class)
class VpnFailureTest {
    private var home: HomeScreen? = null
    private val backend = TestHost.backend

    @Before
    fun setUp() {
        assertTrue(TestHost.startApp())
    }

    @After
    fun tearDown() {
        home?.close()
    }

    private fun string(id: Int) = ADFreeBaseApplication.app.getString(id)

    private fun serverConfig(): JsonObject = backend.data().getAsJsonObject("serverConfig")

    /**
     * Counts every log uploaded under this id since the server started, so only differences
     * between two calls are meaningful.
     */
    private fun errorLogs() = backend.uploadedLogs().count { it.id == "vpn_connect_error_log" }

    @Test
    fun dealFailuresShowTheirDialogs() {
        val home = HomeScreen().also { home = it }
        val logs = errorLogs()
        // ca is under maintenance in the stand-in's data: 107
        CurrentVPNStoreManager.getInstance().setSelectedCountryCode("ca", false)
        home.connect()
        assertTrue(TestHost.await(8000) { home.dialogText(android.R.id.message) == string(R.string.dialog_desc_maintain) })
        assertTrue(home.awaitStatus(VPNStatus.STOPPED))
        assertTrue(TestHost.await { errorLogs() == logs + 1 })
        // The positive button of the maintenance dialog must open SelectLineActivity.
        home.tapAlertButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(SelectLineActivity::class.java.name, shadowOf(home.activity).nextStartedActivity.component?.className)

        // a refused account: 100, the account dialog, and no log upload
        CurrentVPNStoreManager.getInstance().setSelectedCountryCode("00", false)
        // The selection moved off ca first, so the maintenance result of the first half cannot
        // come back.
        synchronized(backend) { serverConfig().getAsJsonObject("account").addProperty("status", "refused") }
        try {
            home.connect()
            assertTrue(TestHost.await(8000) { home.dialogText(android.R.id.message) == string(R.string.dialog_desc_account_error) })
            assertTrue(home.awaitStatus(VPNStatus.STOPPED))
            // An upload that never happens cannot be awaited, so the test waits a fixed 1 s and
            // then requires an unchanged count.
            TestHost.await(1000)
            assertEquals(logs + 1, errorLogs())
        } finally {
            synchronized(backend) { serverConfig().getAsJsonObject("account").addProperty("status", "active") }
        }
    }

    @Test
    fun blockedUserCountryShowsNotSupportedAndStops() {
        // blocked is the live array inside data. The finally removes the last element, which
        // undoes the add only while us is still last: ["de"] becomes ["de","us"], and remove(1)
        // restores ["de"].
        val blocked = serverConfig().getAsJsonArray("blockedCountries")
        synchronized(backend) { blocked.add("us") }
        try {
            val home = HomeScreen().also { home = it }
            home.connect()
            assertTrue(TestHost.await(8000) { home.dialogText(R.id.content) == string(R.string.dialog_content_not_support_your_country) })
            assertTrue(home.awaitStatus(VPNStatus.STOPPED))
            assertTrue(!home.view(R.id.vpn_connected_view).isShown)

            val store = Intent(Intent.ACTION_VIEW, Uri.parse(string(R.string.STORE_LINK_PRO_FOR_NOT_SUPPORT_COUNTRY)))
            // An activity is registered for the store link; the right button must start exactly
            // that link through the application.
            shadowOf(ADFreeBaseApplication.app.packageManager).addResolveInfoForIntent(store,
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" } })
            assertEquals(string(R.string.dialog_button_goto_google_play), home.dialogText(R.id.right_btn))
            home.dialog()!!.findViewById<View>(R.id.right_btn).performClick()
            assertEquals(store.data, shadowOf(ADFreeBaseApplication.app).nextStartedActivity.data)
        } finally {
            synchronized(backend) { blocked.remove(blocked.size() - 1) }
        }
    }

    @Test
    fun sameCountrySwitchNowReconnects() {
        val reports = backend.connectedReports().size
        val home = HomeScreen().also { home = it }
        // automatic line: the stand-in picks us, the user's own country
        home.connect()
        assertTrue(TestHost.await(8000) { home.dialogText(R.id.right_btn) == string(R.string.dialog_button_change_node_now) })
        assertEquals(string(R.string.dialog_content_change_other_node), home.dialogText(R.id.content))
        home.dialog()!!.findViewById<View>(R.id.right_btn).performClick()
        // Two more connected reports are expected: the first connect to the user's own country and
        // the reconnect after the switch.
        assertTrue(TestHost.await(8000) { backend.connectedReports().size == reports + 2 && home.status() == VPNStatus.CONNECTED })
    }

    @Test
    fun leavingTheAppWhileConnectingFailsWithTheAdError() {
        val logs = errorLogs()
        val home = HomeScreen().also { home = it }
        // Holding the lock from the connect on parks the connect in a backend request while the
        // page is paused and stopped. The page is resumed before release. The error log upload
        // also goes through handle, so its count can only rise after this block ends.
        synchronized(backend) {
            home.connect()
            assertTrue(TestHost.await { home.backendRequestWaiting() })
            val connecting = home.connectingDialog()
            home.controller.pause().stop()
            assertTrue(home.awaitStatus(VPNStatus.STOPPED))
            assertEquals(View.VISIBLE, connecting.findViewById<View>(R.id.layout_connect_error).visibility)
            home.controller.start().resume()
        }
        // -88 is not one the backend exempts: the error log is uploaded
        assertTrue(TestHost.await { errorLogs() == logs + 1 })
    }
}
