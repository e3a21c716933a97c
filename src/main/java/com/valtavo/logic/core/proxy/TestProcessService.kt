/*
 * TestProcessService is a started-only Android service. Each start command asks
 * ProxyServiceManager to start the VPN in AUTO style, and on the first start it also launches one
 * background thread that sleeps in two-second steps. onDestroy interrupts that thread, which ends
 * its loop. The thread field is the only state the lifecycle callbacks share.
 */
package com.valtavo.logic.core.proxy

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.widget.Toast
import app.core.base.common.util.AppLogger
import app.vpn.proxy.ProxyServiceManager
import com.valtavo.logic.core.bean.VPNActionStartStyle

class TestProcessService : Service() {
    private var keepAliveThread: Thread? = null

    companion object {
        // Sleeps until interrupted
        @JvmStatic
        fun keepAlive() {
            // Sleeps until interrupted. The loop has no other exit, so the thread lives until
            // onDestroy interrupts it.
            while (true) {
                try {
                    Thread.sleep(2000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    return
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        AppLogger.log("TestProcessService", "TestProcessService life onCreate()")
    }

    override fun onDestroy() {
        super.onDestroy()
        keepAliveThread?.interrupt()
        AppLogger.log("TestProcessService", "TestProcessService life onDestroy()")
        Toast.makeText(this, "onDestroy", Toast.LENGTH_SHORT).show()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLogger.log("TestProcessService", "TestProcessService life onStartCommand()")
        // The null check makes repeated start commands reuse the first thread instead of spawning
        // one per start.
        if (keepAliveThread == null) keepAliveThread = Thread { keepAlive() }.apply { start() }
        // This runs on every start command, not just the first, so the VPN start request repeats
        // each time.
        ProxyServiceManager.getInstance().startVpnService(VPNActionStartStyle.AUTO)
        // START_STICKY asks the system to recreate the service after killing it, calling
        // onStartCommand again with a null intent.
        return Service.START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        AppLogger.log("TestProcessService", "TestProcessService life onTaskRemoved()")
        super.onTaskRemoved(rootIntent)
    }

}
