/*
 * Tests the line selection page: picking a line, switching network mode, refusal while connecting,
 * reconnecting on change and recovery from a backend error. Each test starts the app and reaches
 * the page through openFrom. openFrom checks that the home row starts SelectLineActivity and waits
 * until the grid has one row per backend line. tearDown restores the backend's lineList and stops
 * the VPN if a test left it running, because ProxyServiceManager's instance outlives each test.
 */
package com.norroro.shield.wifi

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.selectline.NetworkModeDialog
import app.ui.selectline.SelectLineFragment
import app.vpn.proxy.ProxyServiceManager
import com.google.gson.JsonArray
import com.norroro.shield.wifi.pages.home.HomeActivity
import com.norroro.shield.wifi.pages.line.SelectLineActivity
import com.valtavo.client.app.manager.CurrentVPNStoreManager
import com.valtavo.logic.core.bean.VPNActionStartStyle
import com.valtavo.logic.core.bean.VPNActionStopStyle
import com.valtavo.logic.core.bean.VPNStatus
import core.util.subscribeQuietly
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SelectLineTest {

    /**
     * The live lineList object. The failure test removes it, adds it back and edits its lines,
     * which is why tearDown restores both the key and the saved lines.
     */
    private val lines = TestHost.backend.data().getAsJsonObject("lineList")
    /**
     * A deep copy of the default lines; its size is also the row count openFrom waits for.
     */
    private val savedLines = lines.getAsJsonArray("lines").deepCopy()
    /**
     * A getter, so every use calls getInstance again instead of holding one instance.
     */
    private val psm get() = ProxyServiceManager.getInstance()

    @Before
    fun setUp() {
        assertTrue(TestHost.startApp())
    }

    @After
    fun tearDown() {
        // Puts the same lineList object back under its key, since a test may have removed it, with
        // the original lines inside.
        TestHost.backend.data().add("lineList", lines.also { it.add("lines", savedLines) })
        if (psm.getVpnStatusInfo().status != VPNStatus.STOPPED) {
            subscribeQuietly(psm.stopVpnAsync(VPNActionStopStyle.BUTTON))
            // Waiting until STOPPED means the next test starts with no connection.
            assertTrue(TestHost.await { psm.getVpnStatusInfo().status == VPNStatus.STOPPED })
        }
    }

    private fun home(): Activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { TestHost.await(1000) }

    /** Taps the home line row and starts what it started; waits for the grid. */
    private fun openFrom(home: Activity): SelectLineActivity {
        home.findViewById<View>(R.id.layout_home_line).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(SelectLineActivity::class.java.name, intent.component?.className)
        val page = Robolectric.buildActivity(SelectLineActivity::class.java, intent).setup().get()
        // The result is ignored. When the backend fails, the grid stays empty and the test goes on
        // after the timeout to check the error dialog.
        TestHost.await { grid(page).childCount == savedLines.size() }
        return page
    }

    private fun grid(a: Activity) = a.findViewById<RecyclerView>(R.id.select_line_rv)

    private fun names(a: Activity) = (0 until grid(a).childCount).map { grid(a).getChildAt(it).findViewById<TextView>(R.id.country_line_name).text.toString() }

    private fun tapLine(a: Activity, name: String) {
        // An unknown name gives index -1, and getChildAt(-1) returns null, so the call fails with
        // a NullPointerException.
        grid(a).getChildAt(names(a).indexOf(name)).findViewById<View>(R.id.layout_node_item).performClick()
        TestHost.await(300)
    }

    private fun label(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun selectingLineSavesItAndShowsItAsCurrent() {
        val page = openFrom(home())
        // Auto heads the list; the refusal test shows it is the default selection, with code 00.
        assertEquals("Auto", names(page)[0])
        tapLine(page, "Germany")
        assertEquals("de", CurrentVPNStoreManager.getInstance().getSelectedCountryCode())
        assertEquals("Current location: Germany", label(page, R.id.tv_selected_country))
        assertTrue(grid(page).getChildAt(names(page).indexOf("Germany")).isSelected)

        val toolbar = page.findViewById<Toolbar>(R.id.select_line_toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick() // Up
        assertTrue(page.isFinishing)
    }

    @Test
    fun modeDialogSwitchesGlobalAndSmart() {
        val page = openFrom(home())
        // Global first, then smart, so the last toast is the smart-mode one checked after the
        // loop.
        for ((button, label) in listOf(R.id.btn_global_mode to "Global mode", R.id.btn_smart_mode to "Smart mode")) {
            page.findViewById<View>(R.id.tv_network_mode).performClick()
            // The cast fails if the tap opened some dialog other than NetworkModeDialog.
            val dialog = ShadowDialog.getLatestDialog() as NetworkModeDialog
            dialog.findViewById<View>(button).performClick()
            dialog.findViewById<View>(R.id.btn_confirm).performClick()
            TestHost.await(300)
            assertEquals(button == R.id.btn_global_mode, CurrentVPNStoreManager.getInstance().isGlobalMode())
            assertEquals(label, label(page, R.id.tv_network_mode))
        }
        assertEquals("Switched to smart mode", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tapIsRefusedWhileConnecting() {
        val page = openFrom(home())
        TestHost.vpnConsent(true)
        // Started without waiting, so the status is still CONNECTING when the row is tapped.
        psm.startVpnService(VPNActionStartStyle.AUTO)
        assertEquals(VPNStatus.CONNECTING, psm.getVpnStatusInfo().status)
        // The tap is refused: the stored code stays 00 and the conflict string appears as a toast.
        grid(page).getChildAt(names(page).indexOf("Japan")).performClick()
        assertEquals("00", CurrentVPNStoreManager.getInstance().getSelectedCountryCode())
        assertEquals(page.getString(R.string.dialog_desc_conflict), ShadowToast.getTextOfLatestToast())
        assertEquals("Current location: Auto", label(page, R.id.tv_selected_country))
    }

    @Test
    fun changeWhileConnectedReconnectsToTheNewLine() {
        val home = home()
        TestHost.vpnConsent(true)
        home.findViewById<View>(R.id.btn_connect).performClick()
        // Connecting through the home button can take longer than the default wait, hence 10
        // seconds.
        assertTrue(TestHost.await(10000) { psm.getVpnStatusInfo().status == VPNStatus.CONNECTED })
        val page = openFrom(home)
        tapLine(page, "Germany")
        // The wait is on the server country, not on the status, because the status reads CONNECTED
        // both before and after the reconnect.
        assertTrue(TestHost.await { psm.getVpnStatusInfo().serverCountryCode == "de" })
        assertEquals(VPNStatus.CONNECTED, psm.getVpnStatusInfo().status)
        assertEquals("Location changed to Germany", ShadowToast.getTextOfLatestToast())
        val toasts = ShadowToast.shownToastCount()
        tapLine(page, "Germany") // the current line: nothing changes
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    @Test
    fun backendFailureOffersRetryAndPullReloads() {
        // With lineList gone the backend cannot answer the line request, so the page shows an
        // error dialog over an empty grid.
        TestHost.backend.data().remove("lineList")
        val page = openFrom(home()).also { TestHost.await(1000) }
        val error = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(0, grid(page).childCount)
        TestHost.backend.data().add("lineList", lines)
        // Retrying after lineList is back fills the grid.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(TestHost.await { grid(page).childCount == savedLines.size() })

        // Pull: an unchanged list (304) is no error; a changed one replaces the grid.
        val fragment = page.contentFragment as SelectLineFragment
        fragment.onRefresh()
        TestHost.await(1000)
        // No new dialog replaced the error one, so the unchanged reply was not treated as a
        // failure.
        assertTrue(ShadowDialog.getLatestDialog() === error)
        // Replaces the lines with two codes, which the grid must then show as Auto and Japan.
        lines.add("lines", JsonArray().apply { add("00"); add("jp") })
        fragment.onRefresh()
        assertTrue(TestHost.await { names(page) == listOf("Auto", "Japan") })
        // The pull spinner must stop once the reload is done.
        assertTrue(!page.findViewById<SwipeRefreshLayout>(R.id.select_line_refresh).isRefreshing)
    }
}
