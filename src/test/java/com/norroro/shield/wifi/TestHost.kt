/*
 * Every test calls startApp first. It points storage at the backend, which starts lazily, then
 * reruns init, restarts EventBus main delivery, installs the ProxyService binding and registers a
 * VIEW handler. It also clears FileProvider's cache before waiting for init. await is the common
 * clock: it advances the main looper in 100 ms steps, runs scroll frames for the current activity
 * and polls a condition. The service controller is shared state that the binder replaces once the
 * app has stopped ProxyService.
 */
package com.norroro.shield.wifi

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Handler
import android.os.IInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import backend.BackendServer
import com.valtavo.logic.core.application.ADFreeBaseApplication
import com.valtavo.logic.core.proxy.ProxyService
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration
import java.util.concurrent.FutureTask

/**
 * The host's part that Robolectric does not do by itself: the backend stand-in on loopback with the
 * app's base-URL setting pointed at it, the system's binding of ProxyService, the VPN consent, a
 * browser and store that open http(s) and market links, and time passing for the app's threads,
 * delayed messages and scroll animations.
 */
object TestHost {
    /**
     * Port 0 lets the backend take any free port. lazy starts it once, on first use, and baseUrl
     * then carries that port.
     */
    val backend: BackendServer by lazy { BackendServer.start(0) }

    /** Points the app at the backend stand-in and runs the app's init again; true once it succeeded. */
    fun startApp(): Boolean {
        ADFreeBaseApplication.storage.putString("api_base_url", backend.baseUrl())
        ADFreeBaseApplication.app.initApp()
        // Robolectric clears the main looper between tests; a cleared delivery message of EventBus's main
        // poster would leave its MAIN subscribers without events for good: one more message restarts it
        val poster = EventBus::class.java.getDeclaredField("mainThreadPoster").apply { isAccessible = true }.get(EventBus.getDefault()) as Handler
        poster.sendMessage(poster.obtainMessage())
        installProxyService()
        val browser = ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity")
        shadowOf(ADFreeBaseApplication.app.packageManager).addActivityIfNotPresent(browser)
        // An activity with a VIEW filter for the http, https and market schemes, so link and store
        // intents sent by the app resolve instead of finding no handler.
        shadowOf(ADFreeBaseApplication.app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            listOf("http", "https", "market").forEach { addDataScheme(it) }
        })
        // each run has its own storage dirs here, which a device never changes: FileProvider must not keep an earlier run's
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // Init may finish on other threads, so its success is polled for up to five seconds.
        return await { ADFreeBaseApplication.app.isInitSuccess() }
    }

    /**
     * Only this object writes it. The binder replaces it after the app has stopped the service.
     */
    var service: ServiceController<ProxyService>? = null
        private set

    /**
     * What the system does when the app binds ProxyService: creates it and hands over its binder. As on a
     * device, a service the app has stopped is destroyed, and the app's next bind gets a new one.
     */
    fun installProxyService(): ProxyService {
        val app = ADFreeBaseApplication.app
        service = Robolectric.buildService(ProxyService::class.java).create()
        val binder = object : Binder() {
            override fun queryLocalInterface(descriptor: String): IInterface? {
                // Drains every stop recorded since the last lookup, so one stop leads to one
                // renewal.
                val stops = generateSequence { shadowOf(app).nextStoppedService }.toList()
                if (stops.any { it.component?.className == ProxyService::class.java.name }) {
                    // A FutureTask lets the rebuild run on the main looper while a caller on
                    // another thread blocks on get until it is done.
                    val renew = FutureTask {
                        service?.destroy()
                        service = Robolectric.buildService(ProxyService::class.java).create()
                    }
                    // Off the main thread, the posted task runs only when the main looper is
                    // idled, for example by await; renew.get() blocks until then.
                    if (Looper.myLooper() == Looper.getMainLooper()) renew.run() else Handler(Looper.getMainLooper()).post(renew)
                    renew.get()
                }
                // Every lookup asks the current service for its binder, so callers reach a renewed
                // instance rather than a destroyed one.
                return service!!.get().onBind(Intent())!!.queryLocalInterface(descriptor)
            }
        }
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ProxyService::class.java), binder)
        return service!!.get()
    }

    /** The user allowed (true) or has not yet allowed (false) the app's VPN. */
    fun vpnConsent(granted: Boolean) = ShadowVpnService.setPrepareResult(if (granted) null else Intent("android.net.vpn.action.CONFIRM"))

    /** What the system's frame drawing does for scroll animations (the drawer's): Robolectric draws no frames. */
    private fun frame(v: View) {
        // computeScroll moves a running scroll animation one step. It is called on every view,
        // since any of them may hold such an animation.
        v.computeScroll()
        if (v is ViewGroup) for (i in 0 until v.childCount) frame(v.getChildAt(i))
    }

    /** Lets the app's threads run, the main looper's clock and the current activity's frames move on, until [done] or the timeout. */
    fun await(timeoutMs: Long = 5000, done: () -> Boolean = { false }): Boolean {
        // Real time bounds the loop while the looper's clock moves 100 ms per pass. With the
        // default, a condition that is never met returns false after about five real seconds.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            ADFreeBaseApplication.app.currentActivity.get()?.window?.decorView?.let { frame(it) }
            if (done()) return true
            // The short sleep gives background threads time to post their results to the main
            // looper.
            Thread.sleep(20)
        }
        // One last check, so a condition met right at the deadline still counts. With the default
        // done this returns false, which makes await a plain timed wait.
        return done()
    }
}
