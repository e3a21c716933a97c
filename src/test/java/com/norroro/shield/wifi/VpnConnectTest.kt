/*
 * Drives the home screen under Robolectric as a user would, then checks the VPN status, views,
 * dialogs, and what reaches the backend and the proxy service. HomeScreen builds HomeActivity and
 * reads the status from the process-wide ProxyServiceManager, so a test can still read it after
 * destroying the page. Every test that creates a HomeScreen must let tearDown close it, so the
 * next test starts stopped with no page or dialog alive. Some tests hold the backend object's
 * monitor, which BackendServer.handle takes for every request, to park a connect inside a backend
 * call while they stop it or leave the page.
 */
package com.norroro.shield.wifi

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.ui.flags.dialog.VpnConnectingDialog
import app.vpn.proxy.ProxyServiceManager
import com.norroro.shield.wifi.pages.home.HomeActivity
import com.valtavo.logic.core.aidl.IProxyService
import com.valtavo.logic.core.aidl.IProxyServiceCallback
import com.valtavo.logic.core.application.ADFreeBaseApplication
import com.valtavo.logic.core.bean.VPNStatus
import com.valtavo.logic.core.proxy.ProxyService
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The home screen as a user drives it: taps, the VPN consent, deep links, dialogs. */
internal class HomeScreen(uri: String? = null) {
    /**
     * With a uri the page opens as an ACTION_VIEW launch carrying it; without one it is a plain
     * launch.
     */
    private val intent = Intent(ADFreeBaseApplication.app, HomeActivity::class.java)
        .apply { if (uri != null) { action = Intent.ACTION_VIEW; data = Uri.parse(uri) } }
    /**
     * setup() takes the activity through create, start and resume. The controller is kept so tests
     * can later pause, stop or destroy the page, or send it new intents.
     */
    val controller: ActivityController<HomeActivity> = Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
    val activity: HomeActivity get() = controller.get()

    init {
        // Each construction waits 1.5 s for the page's startup work before any test step runs.
        TestHost.await(1500)
    }

    fun status(): VPNStatus? = ProxyServiceManager.getInstance().getVpnStatusInfo().status

    fun view(id: Int): View = activity.findViewById(id)

    /**
     * ShadowDialog still returns the latest dialog after it is dismissed, so the isShowing filter
     * turns a closed dialog into null.
     */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun dialogText(id: Int): String? = dialog()?.findViewById<TextView>(id)?.text?.toString()

    /**
     * The cast needs the showing dialog to be an androidx AlertDialog; with no dialog showing it
     * throws.
     */
    fun tapAlertButton(which: Int) {
        (dialog() as AlertDialog).getButton(which).performClick()
        TestHost.await(300)
    }

    /**
     * Takes the newest VpnConnectingDialog among all dialogs shown so far and throws if none was
     * shown.
     */
    fun connectingDialog(): VpnConnectingDialog = ShadowDialog.getShownDialogs().filterIsInstance<VpnConnectingDialog>().last()

    /** Taps connect; with [askConsent] the system's consent screen comes first and is answered OK. */
    fun connect(askConsent: Boolean = false) {
        TestHost.vpnConsent(!askConsent)
        view(R.id.btn_connect).performClick()
        if (askConsent) answerConsent(Activity.RESULT_OK)
    }

    fun answerConsent(result: Int) {
        // Set before the result is delivered so the app's check after an OK agrees with it; a
        // cancel leaves the flag as it was.
        if (result == Activity.RESULT_OK) TestHost.vpnConsent(true)
        // Takes the pending start-for-result and answers it; with none pending this throws.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, result, null)
    }

    fun deepLink(action: String) {
        // Reaches the already open page as a new intent, not a fresh launch; the actions used are
        // connect and disConnect.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("shieldwifi://home?action=$action")))
    }

    /** True once a request to the backend stand-in waits for the stand-in's lock, which the test holds. */
    fun backendRequestWaiting() = Thread.getAllStackTraces().any { (thread, stack) ->
        thread.state == Thread.State.BLOCKED && stack.any { it.className == "backend.BackendServer" && it.methodName == "handle" }
    }

    fun awaitStatus(status: VPNStatus, ms: Long = 8000) = TestHost.await(ms) { status() == status }

    /** Leaves the VPN stopped and no dialog or activity listening, for the next test. */
    fun close() {
        // Stops through the deep link and ignores a timeout, so teardown always goes on to dismiss
        // dialogs and destroy the page.
        if (status() != VPNStatus.STOPPED) {
            deepLink("disConnect")
            awaitStatus(VPNStatus.STOPPED)
        }
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        controller.pause().stop().destroy()
    }
}

@RunWith(RobolectricTestRunner::class)
class VpnConnectTest {
    /**
     * Each test stores its HomeScreen here for tearDown; it stays null when a test fails before
     * making one.
     */
    private var home: HomeScreen? = null

    @Before
    fun setUp() {
        assertTrue(TestHost.startApp())
    }

    @After
    fun tearDown() {
        home?.close()
    }

    private fun string(id: Int) = ADFreeBaseApplication.app.getString(id)

    @Test
    fun connectThenDisconnectReportsTheSession() {
        val backend = TestHost.backend
        // BackendServer's report lists only grow, so counts are taken first and the assertions
        // compare differences.
        val reports = backend.connectedReports().size
        val alive = backend.aliveLogs().size
        val home = HomeScreen().also { home = it }
        home.connect(askConsent = true)
        assertTrue(TestHost.await(8000) { home.status() == VPNStatus.CONNECTED && home.view(R.id.vpn_connected_view).isShown })
        assertTrue(TestHost.await { backend.connectedReports().size == reports + 1 })
        assertEquals("United States", (home.view(R.id.tv_home_line) as TextView).text.toString())
        assertEquals(string(R.string.network_speed_fast), (home.view(R.id.tv_home_signal_strength) as TextView).text.toString())
        TestHost.await(1500)

        home.view(R.id.btn_disconnect).performClick()
        assertTrue(home.awaitStatus(VPNStatus.STOPPED))
        assertTrue(TestHost.await { home.view(R.id.btn_connect).isShown })
        // Once stopped, the line label shows the offline text instead of the country.
        assertEquals(string(R.string.main_node_auto_offline), (home.view(R.id.tv_home_line) as TextView).text.toString())
        assertTrue(TestHost.await { backend.aliveLogs().size == alive + 1 })
        val log = backend.aliveLogs().last()
        // The session was stopped with btn_disconnect, so the alive report must name button as its
        // stop style.
        assertEquals("button", log.get("stopStyle").asString)
        assertTrue(log.get("startServiceConnTime").asLong > 0)
        assertTrue(log.get("sentBytes").asLong > 0 && log.get("receivedBytes").asLong > 0)
    }

    @Test
    fun connectingDialogOfALeftPageLetsGo() {
        val screen = HomeScreen()
        screen.connect()
        val dialog = screen.connectingDialog()
        screen.activity.finish() // Back while connecting
        // The page is destroyed while the connect is still running. The connect must still finish,
        // and the dialog must have left the EventBus.
        screen.controller.pause().stop().destroy()
        assertTrue(screen.awaitStatus(VPNStatus.CONNECTED))
        assertFalse(EventBus.getDefault().isRegistered(dialog))
        home = HomeScreen() // a new page, through which tearDown disconnects
    }

    @Test
    fun refusedConsentAsksAgain() {
        val home = HomeScreen().also { home = it }
        TestHost.vpnConsent(false)
        home.view(R.id.btn_connect).performClick()
        // The consent request is cancelled, so the app must stay stopped and explain the
        // permission.
        home.answerConsent(Activity.RESULT_CANCELED)
        TestHost.await(300)
        assertEquals(string(R.string.dialog_vpn_perm_desc), home.dialogText(android.R.id.message))
        assertEquals(VPNStatus.STOPPED, home.status())

        home.tapAlertButton(AlertDialog.BUTTON_POSITIVE)
        // answerConsent consumed the first request, so a pending one here is a new consent request
        // started by the positive button.
        assertNotNull(shadowOf(home.activity).nextStartedActivityForResult)
    }

    @Test
    fun noNetworkShowsTheTipAndStopsThenReconnectConnects() {
        val cm = shadowOf(ADFreeBaseApplication.app.getSystemService(ConnectivityManager::class.java))
        val home = HomeScreen().also { home = it }
        // Read before the network is cleared so the reconnect step can restore it.
        val networkInfo = ADFreeBaseApplication.app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        cm.setDefaultNetworkActive(false)
        cm.setActiveNetworkInfo(null)
        home.connect()
        assertTrue(TestHost.await { home.dialogText(android.R.id.message) == string(R.string.dialog_desc_no_net) })
        assertTrue(home.awaitStatus(VPNStatus.STOPPED))
        home.tapAlertButton(AlertDialog.BUTTON_NEGATIVE)

        // the connecting dialog shows its error layout; its reconnect button connects once the network is back
        val connecting = home.connectingDialog()
        assertEquals(View.VISIBLE, connecting.findViewById<View>(R.id.layout_connect_error).visibility)
        cm.setActiveNetworkInfo(networkInfo)
        cm.setDefaultNetworkActive(true)
        connecting.findViewById<View>(R.id.layout_button_reconnect).performClick()
        assertTrue(home.awaitStatus(VPNStatus.CONNECTED))
    }

    @Test
    fun stopWhileFetchingTheServerConfigNeverStartsTheService() {
        // The binder from onBind is local, so calls on service run in this process and its state
        // can be read at once.
        val service = IProxyService.Stub.asInterface(TestHost.installProxyService().onBind(Intent()))
        TestHost.vpnConsent(true)
        val home = HomeScreen().also { home = it }
        synchronized(TestHost.backend) {
            // the backend stand-in answers nothing while its lock is held: the config fetch hangs
            home.deepLink("connect")
            // The status is checked and the stop sent only once a request is known to be parked,
            // so the stop lands while the config fetch is still open.
            assertTrue(TestHost.await { home.backendRequestWaiting() })
            assertEquals(VPNStatus.CONNECTING, home.status())
            home.deepLink("disConnect")
            assertTrue(home.awaitStatus(VPNStatus.STOPPED))
        }
        // The lock is free again, so the held request gets its answer now. After 1.5 s neither the
        // app's status nor the service may have moved.
        TestHost.await(1500)
        assertEquals(VPNStatus.STOPPED, home.status())
        assertEquals(ProxyService.STATE_IDLE, service.state)
    }

    @Test
    fun connectedReportedWhileStoppingStopsTheService() {
        val service = IProxyService.Stub.asInterface(TestHost.installProxyService().onBind(Intent()))
        val connecting = CountDownLatch(1)
        val release = CountDownLatch(1)
        // a second client of the service holds its start right after it reported CONNECTING
        val callback = object : IProxyServiceCallback.Stub() {
            override fun onStateChanged(newState: Int, isNotSupportCountry: Boolean) {
                if (newState == VPNStatus.CONNECTING.code) {
                    connecting.countDown()
                    // Blocks whichever thread the service reports from, for at most 10 s, until
                    // release is counted down.
                    release.await(10, TimeUnit.SECONDS)
                }
            }
            override fun onDealSucceed(status: String?, jsonStr: String?) {}
            override fun onDealFailed(status: String?, jsonStr: String?) {}
            override fun onStartProxyResult(isUpdate: Boolean, isSucceed: Boolean, linkInfo: String?, errorMsg: String?) {}
            override fun onVPNTrafficUpdated(upload: Long, download: Long) {}
            override fun onVPNTimerLeftChanged(timerLeft: Long) {}
        }
        service.registerCallback(callback)
        val home = HomeScreen().also { home = it }
        home.connect()
        // Zero means the service has reported CONNECTING and is now held inside the callback.
        assertTrue(TestHost.await { connecting.count == 0L })
        home.deepLink("disConnect")
        // The stop is sent while the start is held, so the app is already STOPPING when the start
        // resumes.
        assertTrue(home.awaitStatus(VPNStatus.STOPPING))
        // Releasing lets the held start finish while the app is stopping. Both the app and the
        // service must still end stopped, and the connected view must stay hidden.
        release.countDown()

        assertTrue(home.awaitStatus(VPNStatus.STOPPED))
        assertTrue(TestHost.await { service.state == VPNStatus.STOPPED.code })
        assertFalse(home.view(R.id.vpn_connected_view).isShown)
        service.unregisterCallback(callback)
    }
}
