package com.norroro.shield.wifi

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import backend.BackendServer
import com.valtavo.logic.core.application.ADFreeBaseApplication
import com.valtavo.logic.core.proxy.ProxyService
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/**
 * The host's part that Robolectric does not do by itself: the backend stand-in on loopback with the
 * app's base-URL setting pointed at it, the system's binding of ProxyService, the VPN consent, and
 * time passing for the app's threads and delayed messages.
 */
object TestHost {
    val backend: BackendServer by lazy { BackendServer.start(0) }

    /** Points the app at the backend stand-in and runs the app's init again; true once it succeeded. */
    fun startApp(): Boolean {
        restartEventBusMainPoster()
        ADFreeBaseApplication.storage.putString("api_base_url", backend.baseUrl())
        ADFreeBaseApplication.app.initApp()
        installProxyService()
        return await { ADFreeBaseApplication.app.isInitSuccess() }
    }

    /**
     * Robolectric drops the main looper's messages between tests; EventBus's main-thread poster, whose
     * message was dropped, would wait for it forever and deliver no MAIN event again.
     */
    private fun restartEventBusMainPoster() {
        val poster = EventBus::class.java.getDeclaredField("mainThreadPoster").apply { isAccessible = true }.get(EventBus.getDefault())
        val queue = poster.javaClass.getDeclaredField("queue").apply { isAccessible = true }.get(poster)
        synchronized(poster) {
            while (queue.javaClass.getDeclaredMethod("poll").apply { isAccessible = true }.invoke(queue) != null) Unit
            poster.javaClass.getDeclaredField("handlerActive").apply { isAccessible = true }.setBoolean(poster, false)
        }
    }

    private var proxyService: ProxyService? = null

    /** What the system does when the app binds ProxyService: creates it and hands over its binder. */
    fun installProxyService(): ProxyService {
        val app = ADFreeBaseApplication.app
        val intent = Intent(app, ProxyService::class.java)
        val service = Robolectric.buildService(ProxyService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ProxyService::class.java), service.onBind(intent))
        proxyService = service
        return service
    }

    /** The system destroys a ProxyService the app stopped and no longer binds, so the next bind gets a new one. */
    private fun recreateStoppedProxyService() {
        val app = shadowOf(ADFreeBaseApplication.app)
        val stopped = generateSequence { app.nextStoppedService }.toList()
        if (app.boundServiceConnections.isEmpty() && stopped.any { it.component?.className == ProxyService::class.java.name }) {
            proxyService?.onDestroy()
            installProxyService()
        }
    }

    /** The user allowed (true) or has not yet allowed (false) the app's VPN. */
    fun vpnConsent(granted: Boolean) = ShadowVpnService.setPrepareResult(if (granted) null else Intent("android.net.vpn.action.CONFIRM"))

    /** Lets the app's threads run and the main looper's clock move on, until [done] or the timeout. */
    fun await(timeoutMs: Long = 5000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            recreateStoppedProxyService()
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }
}
