/*
 * Tests three app parts outside the screens: the push service's token handling, the
 * TestProcessService start path, and the Gson form of the ad types. The token and unknown-key
 * checks count lines in LogRecorder's log file, so each one expects exactly one matching line.
 */
package com.norroro.shield.wifi

import android.app.Service
import android.content.Intent
import app.core.base.common.util.LogRecorder
import app.vpn.proxy.ProxyServiceManager
import com.google.gson.Gson
import com.valtavo.logic.core.application.ADFreeBaseApplication
import com.valtavo.logic.core.bean.VPNActionStopStyle
import com.valtavo.logic.core.bean.VPNStatus
import com.valtavo.logic.core.bean.ads.enums.AdPosition
import com.valtavo.logic.core.bean.event.MessageAdShowOrHide
import com.valtavo.logic.core.proxy.TestProcessService
import com.valtavo.logic.core.push.FireBaseCloudMessageService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The push token, the test service, and the JSON of the ad types. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {

    /**
     * Counts log lines ending with the text; returns 0 when the log file does not exist yet.
     */
    private fun recorded(text: String) = File(LogRecorder.getLogPath()).takeIf { it.exists() }?.readLines()?.count { it.endsWith(text) } ?: 0

    @Test
    fun newTokenIsStoredAndRecordedOncePerChange() {
        assertTrue(TestHost.startApp())
        val service = Robolectric.buildService(FireBaseCloudMessageService::class.java).create().get()
        service.onNewToken("token-1")
        // Passing the same token again must neither record a second line nor change storage.
        service.onNewToken("token-1")
        assertEquals("token-1", ADFreeBaseApplication.storage.getString("userFcmToken"))
        assertEquals(1, recorded("[Update onNewToken] token-1"))
        service.onNewToken("token-2")
        assertEquals("token-2", ADFreeBaseApplication.storage.getString("userFcmToken"))
        assertEquals(1, recorded("[Update onNewToken] token-2"))
    }

    @Test
    fun testServiceStartsTheVpn() {
        assertTrue(TestHost.startApp())
        TestHost.vpnConsent(true)
        val psm = ProxyServiceManager.getInstance()
        val app = ADFreeBaseApplication.app
        // startCommand(0, 1) delivers the first start, with startId 1.
        val service: Service = Robolectric.buildService(TestProcessService::class.java, Intent(app, TestProcessService::class.java)).create().startCommand(0, 1).get()
        try {
            assertTrue(TestHost.await(8000) { psm.getVpnStatusInfo().status == VPNStatus.CONNECTED })
            // A null intent with startId 2 is what the system passes when it restarts a sticky
            // service, and the service must again return START_STICKY.
            assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2)) // the system's restart of a sticky service
        } finally {
            // The stop runs on its own thread while await drives the main looper. The wait also
            // requires that the service state no longer reports started.
            Thread { psm.stopVpnService(VPNActionStopStyle.APP, false) }.start()
            assertTrue(TestHost.await(8000) { psm.getVpnStatusInfo().status == VPNStatus.STOPPED && !psm.getVpnStatusInfo().serviceState.isStarted })
        }
    }

    @Test
    fun adTypesRoundTripThroughGsonAndAnUnknownKeyIsRecorded() {
        val gson = Gson()
        val positions = AdPosition.values()
        val json = gson.toJson(positions)
        // Each position serializes as its key string in a JSON array; for keys a and b the result
        // is ["a","b"].
        assertEquals(positions.joinToString(",", "[", "]") { "\"${it.key}\"" }, json)
        assertArrayEquals(positions, gson.fromJson(json, Array<AdPosition>::class.java))

        val event = gson.toJson(MessageAdShowOrHide(MessageAdShowOrHide.AdShowData("unit"), MessageAdShowOrHide.AdShowType.HIDE))
        // AdShowType is written as a number: HIDE as 2, and 1 reads back as SHOW.
        assertTrue(event, event.contains("\"adShowType\":2"))
        assertEquals(MessageAdShowOrHide.AdShowType.HIDE, gson.fromJson(event, MessageAdShowOrHide::class.java).adShowType)
        assertEquals(MessageAdShowOrHide.AdShowType.SHOW, gson.fromJson("1", MessageAdShowOrHide.AdShowType::class.java))

        // An unknown key gives null instead of an exception, and one log line records the key.
        assertNull(gson.fromJson("\"no-such-position\"", AdPosition::class.java))
        assertEquals(1, recorded("Unknown key=no-such-position"))
    }
}
