/*
 * Robolectric tests for the connected state of the home page, run against TestHost.backend, whose
 * config data the tests edit in place. setUp saves the server's aliveLimitSeconds, starts the app,
 * grants VPN consent, makes sure no VPN runs and opens the home page. tearDown restores the limit
 * and stops the VPN, so each test may change the limit freely. The helpers drive the page the way
 * a user would: connect taps the button and answers the consent request, later dismisses the
 * country tip, and timeLeft reads the countdown text.
 */
package com.norroro.shield.wifi

import android.app.Activity
import android.view.View
import android.widget.TextView
import app.vpn.proxy.ProxyServiceManager
import com.norroro.shield.wifi.pages.home.HomeActivity
import com.valtavo.client.app.ui.dialog.ExtendTipDialog
import com.valtavo.logic.core.application.ADFreeBaseApplication
import com.valtavo.logic.core.bean.VPNActionStopStyle
import com.valtavo.logic.core.bean.VPNStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The connected view's time left, extend (button and tip dialog), the stop at zero, and boost. */
@RunWith(RobolectricTestRunner::class)
class ConnectedTimeTest {
    private val psm get() = ProxyServiceManager.getInstance()
    private val serverConfig get() = TestHost.backend.data().getAsJsonObject("serverConfig")
    /**
     * Computed on every use, so a test sees the config value as it is at that moment.
     */
    private val extendSeconds get() = TestHost.backend.data().getAsJsonObject("appConfig").get("extendSeconds").asLong
    /**
     * The config's limit from before the test; tests compare time left against it, and tearDown
     * writes it back.
     */
    private var savedLimit = 0L
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        savedLimit = serverConfig.get("aliveLimitSeconds").asLong
        assertTrue(TestHost.startApp())
        TestHost.vpnConsent(true)
        stopVpn()
        activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        TestHost.await(1000)
    }

    @After
    fun tearDown() {
        serverConfig.addProperty("aliveLimitSeconds", savedLimit)
        stopVpn()
    }

    private fun status() = psm.getVpnStatusInfo().status

    private fun stopVpn() {
        // Already stopped means there is nothing to wait for.
        if (status() == VPNStatus.STOPPED) return
        // The stop runs on its own thread, and the wait polls for up to 8 seconds until the status
        // is STOPPED and the service no longer reports itself started.
        Thread { psm.stopVpnService(VPNActionStopStyle.APP, false) }.start()
        assertTrue(TestHost.await(8000) { status() == VPNStatus.STOPPED && !psm.getVpnStatusInfo().serviceState.isStarted })
    }

    /** Taps connect and answers the VPN consent, as the user does. */
    private fun connect() {
        tap(activity, R.id.btn_connect)
        // If the tap asked for VPN permission, the request is answered with RESULT_OK; the safe
        // call skips this when no request was started.
        shadowOf(activity).nextStartedActivityForResult?.let { shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null) }
        assertTrue(TestHost.await(8000) { status() == VPNStatus.CONNECTED })
    }

    /** The auto line is in the user's country: "Later" on that tip goes on to the post-connect offers. */
    private fun later() {
        assertTrue(TestHost.await { dialogText(R.id.left_btn) == activity.getString(R.string.dialog_button_change_node_later) })
        tapDialog(R.id.left_btn)
    }

    private fun tap(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Only a dialog that is still showing counts; a dismissed latest dialog gives null.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun dialogText(id: Int) = dialog()?.findViewById<TextView>(id)?.text?.toString()

    /**
     * Throws when no dialog is showing, which fails the test at the tap.
     */
    private fun tapDialog(id: Int) = dialog()!!.findViewById<View>(id).performClick()

    /**
     * Parses h:m:s by folding each part into the total, e.g. "01:02:03" gives (1*60+2)*60+3 = 3723
     * seconds.
     */
    private fun timeLeft(): Long = activity.findViewById<TextView>(R.id.tv_vpn_connected_time_left).text.split(':')
        .fold(0L) { acc, part -> acc * 60 + part.toLong() }

    @Test
    fun extendRaisesTimeLeftByTheExtendSeconds() {
        connect()
        // The countdown must have started and be no higher than the configured limit.
        assertTrue(TestHost.await { timeLeft() in 1..savedLimit })
        val before = timeLeft()
        tap(activity, R.id.layout_extend_vpn)
        // Allows 3 seconds of countdown between reading before and the extend taking effect, e.g.
        // before = 600 with extendSeconds = 1800 needs at least 2397.
        assertTrue(TestHost.await { timeLeft() >= before + extendSeconds - 3 })
        assertEquals(activity.getString(R.string.extend_vpn_connect_success_tip), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun limitRunDownToZeroEndsInStopped() {
        // A 3-second limit runs out well within the 8-second wait.
        serverConfig.addProperty("aliveLimitSeconds", 3)
        connect()
        assertTrue(TestHost.await(8000) { status() == VPNStatus.STOPPED })
        assertEquals("00:00:00", activity.findViewById<TextView>(R.id.tv_vpn_connected_time_left).text)
        // The stop reason the app stored must be the timeout style.
        assertEquals(VPNActionStopStyle.TIMEOUT.value, ADFreeBaseApplication.storage.getString("KEY_VPN_STOP_STYLE"))
    }

    @Test
    fun boostRewardReconnectsBoostedWithoutExtendTipAboveThreshold() {
        connect()
        assertFalse(psm.isBoostStatus())
        later()
        // After later() the boost offer dialog must appear.
        assertTrue(TestHost.await { dialogText(R.id.content) == activity.getString(R.string.dialog_content_boost_connect) })
        // Waits half a second so that an extend tip shown late would be caught; with the full
        // limit it must not appear.
        TestHost.await(500)
        assertFalse(dialog() is ExtendTipDialog)
        // The right button accepts the boost, which must show the success toast and reconnect in
        // boost mode.
        tapDialog(R.id.right_btn)
        assertTrue(TestHost.await {
            ShadowToast.getTextOfLatestToast() == activity.getString(R.string.boost_vpn_connect_success_tip)
        })
        assertTrue(TestHost.await { psm.isBoostStatus() && status() == VPNStatus.CONNECTED })
    }

    @Test
    fun extendTipUnderThresholdExtends() {
        // 100 seconds puts the time left under the threshold at which the extend tip is offered.
        serverConfig.addProperty("aliveLimitSeconds", 100)
        connect()
        later()
        assertTrue(TestHost.await { dialog() is ExtendTipDialog })
        tapDialog(R.id.extend_confirm_btn)
        // After confirming, time left must be at least one extend period.
        assertTrue(TestHost.await { timeLeft() >= extendSeconds })
    }

    @Test
    fun extendAndBoostNeedAConnectionAndAnActiveHomePage() {
        connect()
        assertTrue(TestHost.await { dialog() != null })
        // First half: the VPN is stopped while the post-connect dialog is up, so extend and the
        // offers must then do nothing.
        stopVpn()
        tap(activity, R.id.layout_extend_vpn)
        later()
        TestHost.await(1000)
        // The alive limit stays 0 and no dialog remains showing.
        assertEquals(0L, psm.getServiceAliveLimit())
        assertTrue(dialog() == null)

        connect()
        assertTrue(TestHost.await { dialog() != null })
        // Second half: the page is finished, so neither the tip's later button nor extend may
        // raise the limit or open a dialog.
        activity.finish()
        later()
        tap(activity, R.id.layout_extend_vpn)
        TestHost.await(1000)
        // The limit must not exceed its earlier value, so no extend took place.
        assertTrue(psm.getServiceAliveLimit() <= savedLimit)
        assertTrue(dialog() == null)
    }
}
