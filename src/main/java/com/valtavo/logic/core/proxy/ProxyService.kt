/*
 * The binder lets a client start, update and stop a session, read its state and link info, extend
 * its time and register callbacks. startSession, stopSession, addAliveLimit and tick all run under
 * one lock, so changes coming from binder threads, engine listeners and the one-second ticker
 * happen one at a time. A session moves from idle or STOPPED to CONNECTING once the tunnel is
 * built, then to CONNECTED when the engine reports success. Any failure, revoke, destroy or
 * timeout runs stopSession, which passes through STOPPING to STOPPED.
 */
package com.valtavo.logic.core.proxy

import android.content.Intent
import android.net.VpnService
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.RemoteCallbackList
import android.os.RemoteException
import androidx.core.app.ServiceCompat
import app.core.base.common.util.AppLogger
import app.core.base.common.util.LogRecorder
import com.google.gson.JsonParser
import com.norroro.shield.wifi.R
import com.valtavo.client.app.manager.CurrentVPNStoreManager
import com.valtavo.client.app.model.VPNStartConfig
import com.valtavo.client.app.util.ServiceUtils
import com.valtavo.client.app.util.notification.NotificationBuilder
import com.valtavo.logic.core.aidl.IProxyService
import com.valtavo.logic.core.aidl.IProxyServiceCallback
import com.valtavo.logic.core.application.ADFreeBaseApplication
import com.valtavo.logic.core.bean.VPNActionStartStyle
import com.valtavo.logic.core.bean.VPNActionStopStyle
import com.valtavo.logic.core.bean.VPNStatus
import core.util.VersionHelper
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import vpn.engine.VpnEngine
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * The app's VpnService. ProxyServiceManager starts and binds it and drives it through IProxyService;
 * it establishes the tunnel, drives the VPN engine, counts the session's alive limit down once a
 * second (stopping the session with the timeout style at 0) and reports every change to the
 * registered IProxyServiceCallbacks. It keeps the session's figures in ADFreeBaseApplication.storage
 * for ProxyServiceManager.uploadVpnAliveStatus: StartServiceConnTime (seconds connected),
 * ServiceSentByte, ServiceReceiveByte and KEY_VPN_STOP_STYLE (a VPNActionStopStyle value).
 *
 * State: 0 while idle, then the VPNStatus codes CONNECTING, CONNECTED, STOPPING, STOPPED.
 */
class ProxyService : VpnService() {

    /**
     * Guards the session fields. JVM monitors are reentrant, so stopSession can run from inside
     * tick, which already holds the lock.
     */
    private val lock = Any()

    /**
     * RemoteCallbackList drops callbacks whose process died and matches register and unregister by
     * binder identity.
     */
    private val callbacks = RemoteCallbackList<IProxyServiceCallback>()

    /**
     * Built on first use, with this app's version code and version name.
     */
    private val engine by lazy { VpnEngine(VersionHelper.getVersionCode(this), VersionHelper.getCurrentVersion(this)) }

    /**
     * Written only through setState; binder reads return it without taking the lock.
     */
    @Volatile
    private var mState = STATE_IDLE

    @Volatile
    private var mStartConfig: VPNStartConfig? = null

    @Volatile
    private var mBoost = false

    @Volatile
    private var mLinkInfo: String? = null

    /** Seconds left before the session times out. */
    @Volatile
    private var mAliveLimit = 0L

    /** Ads now showing: while one shows, the alive limit is not counted down. */
    @Volatile
    private var mAdShowingNumber = 0

    /** 0 trace, 1 debug, 2 normal: what is recorded into the uploaded log. */
    @Volatile
    private var mLogLevel = LEVEL_NORMAL

    /**
     * Seconds spent CONNECTED in this session, counted by tick and saved as StartServiceConnTime.
     */
    private var connectedSeconds = 0L

    /**
     * True from onConnected until the stop, so figures are saved and a disconnect reported only
     * for a session that actually connected.
     */
    private var sessionConnected = false

    private var tunnel: ParcelFileDescriptor? = null

    private var ticker: Disposable? = null

    /**
     * True once startForeground has run, so a later start command does not post the notification
     * again and stopSession knows to remove it.
     */
    private var inForeground = false

    /**
     * Binder methods run on binder threads. Getters read the volatile fields without the lock,
     * while start, stop and extend go through the locked methods.
     */
    private val binder = object : IProxyService.Stub() {
        override fun getState(): Int = mState

        override fun getVpnStartConfig(): String? = mStartConfig?.toJson()

        override fun isBoost(): Boolean = mBoost

        override fun start(
            startStyle: String?, isSmartMode: Boolean, serverConfig: String?, protocol: String?, countryCode: String?,
            extraInfo: String?, isBoost: Boolean, isUpdate: Boolean
        ) {
            startSession(startStyle, isSmartMode, serverConfig, protocol, countryCode, extraInfo, isBoost, isUpdate)
        }

        override fun stop(style: String?) {
            stopSession(style)
        }

        override fun updateAccount(gid: String?, rid: String?) {
            engine.updateAccount(gid, rid)
        }

        override fun getLinkInfo(): String? = mLinkInfo

        override fun addServiceAliveLimitInSeconds(seconds: Long) {
            addAliveLimit(seconds)
        }

        override fun getServiceAliveLimitInSeconds(): Long = mAliveLimit

        // A plain volatile write; tick pauses the countdown while this count is above 0.
        override fun setADShowingNumber(number: Int) {
            mAdShowingNumber = number
        }

        override fun setLogLevel(level: Long) {
            mLogLevel = level
        }

        override fun registerCallback(callback: IProxyServiceCallback?) {
            if (callback != null) callbacks.register(callback)
        }

        override fun unregisterCallback(callback: IProxyServiceCallback?) {
            if (callback != null) callbacks.unregister(callback)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        // The system binds with SERVICE_INTERFACE to manage the VPN and VpnService must answer
        // that itself; every other bind gets the app's binder.
        if (intent?.action == SERVICE_INTERFACE) {
            return super.onBind(intent)
        }
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Goes foreground only when the caller asked for it through EXTRA_FOREGROUND and only once
        // until the next stop. If the notification cannot be built, the service stays in the
        // background.
        if (intent?.getBooleanExtra(ServiceUtils.EXTRA_FOREGROUND, false) == true && !inForeground) {
            val notification = NotificationBuilder(this).build(
                getString(R.string.service_notification_title), getString(R.string.service_notification_content)
            )
            if (notification != null) {
                startForeground(NOTIFICATION_ID, notification)
                inForeground = true
            }
        }
        // If the process is killed, the system does not restart the service on its own.
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        log(LEVEL_NORMAL, "VPN revoked by the system")
        // Called when the user or another VPN app takes the VPN away; the session stops with the
        // app style.
        stopSession(VPNActionStopStyle.APP.value)
        super.onRevoke()
    }

    override fun onDestroy() {
        // Stops any live session before killing the callback list, so the last state changes still
        // reach the registered callbacks.
        stopSession(VPNActionStopStyle.APP.value)
        callbacks.kill()
        super.onDestroy()
    }

    private fun startSession(
        startStyle: String?, isSmartMode: Boolean, serverConfig: String?, protocol: String?, countryCode: String?,
        extraInfo: String?, isBoost: Boolean, isUpdate: Boolean
    ) {
        synchronized(lock) {
            // fromValue gives a null style for an unknown startStyle; the config timestamp is read
            // from the store at this moment.
            val config = VPNStartConfig(
                VPNActionStartStyle.fromValue(startStyle), extraInfo, isSmartMode, serverConfig, protocol, countryCode,
                CurrentVPNStoreManager.getInstance().getConfigTimestamp()
            )
            val userCountry = CurrentVPNStoreManager.getInstance().getUserCountry("")
            // An update applies only while CONNECTED. In any other state it is handled like a
            // fresh start: ignored while CONNECTING or STOPPING, and a new session when idle or
            // STOPPED.
            if (isUpdate && mState == VPNStatus.CONNECTED.code) {
                // Reconfigures the running session: same tunnel, same alive limit, new server.
                log(LEVEL_NORMAL, "update: country=$countryCode smart=$isSmartMode boost=$isBoost")
                mStartConfig = config
                mBoost = isBoost
                engine.start(serverConfig, countryCode, userCountry, isSmartMode, updateListener)
                return
            }
            // Only an idle or stopped service starts; e.g. a second start while CONNECTING (1)
            // returns without touching the attempt in progress.
            if (mState != STATE_IDLE && mState != VPNStatus.STOPPED.code) {
                log(LEVEL_NORMAL, "start ignored in state $mState")
                return
            }
            log(LEVEL_NORMAL, "start: style=$startStyle country=$countryCode smart=$isSmartMode protocol=$protocol boost=$isBoost")
            mStartConfig = config
            mBoost = isBoost
            mLinkInfo = null
            sessionConnected = false
            // Clears the previous session's stop style so a stale value is not reported for this
            // one.
            ADFreeBaseApplication.storage.remove(KEY_VPN_STOP_STYLE)
            // CONNECTING is broadcast before the tunnel is built, so callbacks see progress even
            // if the builder fails at once.
            setState(VPNStatus.CONNECTING.code, false)
            try {
                // An exception from the builder ends the attempt below with a failed start result
                // and goes straight to STOPPED, without STOPPING.
                tunnel = establishTunnel()
            } catch (e: Exception) {
                log(LEVEL_NORMAL, "tunnel start failed: $e")
                broadcast { it.onStartProxyResult(false, false, "", "Tun start failed: ${e.message}") }
                setState(VPNStatus.STOPPED.code, false)
                return
            }
            // A built tunnel is reported as a started proxy, with the update flag false, before
            // the engine connects; the connect outcome arrives later through startListener.
            broadcast { it.onStartProxyResult(false, true, "", null) }
            engine.start(serverConfig, countryCode, userCountry, isSmartMode, startListener)
        }
    }

    /**
     * Listener for a fresh start. Its callbacks take the lock through stopSession and
     * startTicker's ticks.
     */
    private val startListener = object : VpnEngine.Listener {
        override fun onConnected(linkInfo: String, isNotSupportCountry: Boolean) {
            log(LEVEL_DEBUG, "connect succeeded: $linkInfo notSupportCountry=$isNotSupportCountry")
            mLinkInfo = linkInfo
            // Read from aliveLimitSeconds in the server config JSON; e.g.
            // {"aliveLimitSeconds":1800} gives 1800 seconds. Missing or invalid JSON gives 0, and
            // the first tick then ends the session with the timeout style.
            mAliveLimit = aliveLimitOf(mStartConfig?.serverConfig)
            connectedSeconds = 0L
            sessionConnected = true
            saveSessionFigures()
            broadcast { it.onDealSucceed("connect", linkInfo) }
            // CONNECTED is broadcast with the not-supported flag before the stop, so callbacks
            // learn why the session goes on to STOPPING.
            setState(VPNStatus.CONNECTED.code, isNotSupportCountry)
            if (isNotSupportCountry) {
                // The server does not serve the user's country: it drops the session.
                stopSession(VPNActionStopStyle.APP.value)
            } else {
                // Observable.interval runs on the computation scheduler, so the first tick comes
                // one second later on another thread.
                startTicker()
            }
        }

        override fun onFailed(code: Int, errorJson: String) {
            log(LEVEL_DEBUG, "connect failed: $errorJson")
            broadcast { it.onDealFailed("connect", errorJson) }
            // A stop from CONNECTING closes the tunnel and reports STOPPED, but sends no
            // disconnect because the session never connected.
            stopSession(VPNActionStopStyle.APP.value)
        }
    }

    /**
     * Listener for an update of a connected session. It reports through onStartProxyResult with
     * the update flag set and keeps the alive limit and the ticker. A failure or an unsupported
     * country stops the whole session.
     */
    private val updateListener = object : VpnEngine.Listener {
        override fun onConnected(linkInfo: String, isNotSupportCountry: Boolean) {
            log(LEVEL_DEBUG, "update succeeded: $linkInfo")
            mLinkInfo = linkInfo
            broadcast { it.onStartProxyResult(true, true, linkInfo, null) }
            broadcast { it.onDealSucceed("connect", linkInfo) }
            if (isNotSupportCountry) {
                stopSession(VPNActionStopStyle.APP.value)
            }
        }

        override fun onFailed(code: Int, errorJson: String) {
            log(LEVEL_DEBUG, "update failed: $errorJson")
            broadcast { it.onStartProxyResult(true, false, "", errorJson) }
            broadcast { it.onDealFailed("connect", errorJson) }
            stopSession(VPNActionStopStyle.APP.value)
        }
    }

    /** Stops a connecting or connected session; [style] is the VPNActionStopStyle value stored for the report. */
    private fun stopSession(style: String?) {
        synchronized(lock) {
            // Only a CONNECTING or CONNECTED session stops, so repeated stops, e.g. onRevoke
            // followed by onDestroy, do the work once.
            if (mState != VPNStatus.CONNECTING.code && mState != VPNStatus.CONNECTED.code) {
                return
            }
            log(LEVEL_NORMAL, "stop: style=$style")
            // Stored first so the stop reason remains for the alive-status upload; a null style is
            // stored as an empty string.
            ADFreeBaseApplication.storage.putString(KEY_VPN_STOP_STYLE, style ?: "")
            setState(VPNStatus.STOPPING.code, false)
            // Disposing the ticker ends the countdown; a tick already waiting on the lock returns
            // because the state is no longer CONNECTED.
            ticker?.dispose()
            ticker = null
            engine.stop()
            closeTunnel()
            // Figures are saved once more at the stop, then a disconnect is reported with the last
            // link info.
            if (sessionConnected) {
                saveSessionFigures()
                val linkInfo = mLinkInfo ?: ""
                broadcast { it.onDealSucceed("disconnect", linkInfo) }
            }
            sessionConnected = false
            mLinkInfo = null
            // Reset so a binder read after the stop reports 0 seconds left.
            mAliveLimit = 0L
            setState(VPNStatus.STOPPED.code, false)
            // The notification goes away with the foreground state, so the next start with
            // EXTRA_FOREGROUND posts it again.
            if (inForeground) {
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                inForeground = false
            }
        }
    }

    private fun addAliveLimit(seconds: Long) {
        synchronized(lock) {
            // Adds in any state, and a negative value shortens the time. Time added before
            // CONNECTED is overwritten when onConnected sets the limit from the server config.
            mAliveLimit += seconds
            log(LEVEL_NORMAL, "alive limit extended by $seconds to $mAliveLimit")
            val left = mAliveLimit
            broadcast { it.onVPNTimerLeftChanged(left) }
        }
    }

    private fun startTicker() {
        ticker?.dispose()
        // Ticks every second, starting one second after the subscription; an error from the
        // interval is only logged.
        ticker = Observable.interval(1L, 1L, TimeUnit.SECONDS).subscribe({ tick() }, { log(LEVEL_NORMAL, "timer failed: $it") })
    }

    /** Once a second while connected: traffic, time left, and the timeout at 0. */
    private fun tick() {
        synchronized(lock) {
            // Returns for ticks that were already queued when the session left CONNECTED.
            if (mState != VPNStatus.CONNECTED.code) {
                return
            }
            engine.keepAlive()
            connectedSeconds++
            if (mAdShowingNumber <= 0 && mAliveLimit > 0L) {
                // The countdown pauses while an ad shows and never goes below 0; e.g. with 3
                // seconds left and no ad, three ticks give 2, 1 and 0, and the third tick stops
                // the session.
                mAliveLimit--
            }
            // Saved every second, so the stored figures stay current if the process dies.
            saveSessionFigures()
            val sent = engine.sentBytes()
            val received = engine.receivedBytes()
            val left = mAliveLimit
            log(LEVEL_TRACE, "tick: sent=$sent received=$received left=$left")
            broadcast { it.onVPNTrafficUpdated(sent, received) }
            broadcast { it.onVPNTimerLeftChanged(left) }
            // Also true when the limit was 0 from the start, or when it reached 0 and an ad is now
            // showing.
            if (left <= 0L) {
                stopSession(VPNActionStopStyle.TIMEOUT.value)
            }
        }
    }

    /**
     * Writes the connected seconds and the engine's byte counters under the keys that
     * uploadVpnAliveStatus reads; each write is its own apply.
     */
    private fun saveSessionFigures() {
        val storage = ADFreeBaseApplication.storage
        storage.putLong(KEY_CONN_TIME, connectedSeconds)
        storage.putLong(KEY_SENT_BYTE, engine.sentBytes())
        storage.putLong(KEY_RECEIVE_BYTE, engine.receivedBytes())
    }

    /** The tunnel for all traffic; null when the system gives none (the app is not prepared for VPN). */
    private fun establishTunnel(): ParcelFileDescriptor? {
        val fd = Builder()
            .setSession(getString(R.string.service_vpn_session_name))
            .setMtu(TUN_MTU)
            .addAddress(InetAddress.getByName(TUN_ADDRESS), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .establish()
        if (fd == null) {
            log(LEVEL_NORMAL, "establish gave no tunnel; the session goes on without one")
        }
        return fd
    }

    private fun closeTunnel() {
        try {
            // A close failure is only logged; the field is cleared either way, so the next session
            // starts without the old descriptor.
            tunnel?.close()
        } catch (e: IOException) {
            log(LEVEL_NORMAL, "tunnel close failed: $e")
        }
        tunnel = null
    }

    private fun setState(state: Int, isNotSupportCountry: Boolean) {
        // Every change goes to the callbacks; the flag is true only for the CONNECTED state
        // reported when the server does not serve the user's country.
        mState = state
        log(LEVEL_NORMAL, "state=$state notSupportCountry=$isNotSupportCountry")
        broadcast { it.onStateChanged(state, isNotSupportCountry) }
    }

    /** Calls [action] on every registered callback; a dead or failing one is skipped. */
    private fun broadcast(action: (IProxyServiceCallback) -> Unit) {
        // Items are copied out between beginBroadcast and finishBroadcast under the list's
        // monitor, because a nested beginBroadcast on one RemoteCallbackList throws. The calls
        // themselves run afterwards, outside it.
        val targets = synchronized(callbacks) {
            val n = callbacks.beginBroadcast()
            try {
                (0 until n).map { callbacks.getBroadcastItem(it) }
            } finally {
                callbacks.finishBroadcast()
            }
        }
        for (callback in targets) {
            try {
                // Only RemoteException is caught; a callback in a dead process fails with
                // DeadObjectException, which is a subclass of it, and the loop moves on.
                action(callback)
            } catch (e: RemoteException) {
                log(LEVEL_NORMAL, "callback failed: $e")
            }
        }
    }

    private fun aliveLimitOf(serverConfig: String?): Long {
        return try {
            // A parse failure, a non-object JSON value, a missing key or a non-numeric value all
            // give 0.
            JsonParser.parseString(serverConfig ?: "").asJsonObject.get("aliveLimitSeconds")?.asLong ?: 0L
        } catch (e: RuntimeException) {
            0L
        }
    }

    private fun log(level: Long, msg: String) {
        AppLogger.log(TAG, msg)
        // Every message goes to AppLogger, but only levels at or above mLogLevel are recorded;
        // e.g. at level 1, debug and normal messages are kept and tick traces are dropped.
        if (level >= mLogLevel) {
            LogRecorder.record("$TAG $msg")
        }
    }

    companion object {
        private const val TAG = "ProxyService"

        const val STATE_IDLE = 0

        /**
         * These keys are shared with the readers of the session figures, so renaming one breaks
         * those reads.
         */
        const val KEY_CONN_TIME = "StartServiceConnTime"
        const val KEY_SENT_BYTE = "ServiceSentByte"
        const val KEY_RECEIVE_BYTE = "ServiceReceiveByte"
        const val KEY_VPN_STOP_STYLE = "KEY_VPN_STOP_STYLE"

        private const val LEVEL_TRACE = 0L
        private const val LEVEL_DEBUG = 1L
        private const val LEVEL_NORMAL = 2L

        private const val NOTIFICATION_ID = 0x7001
        private const val TUN_ADDRESS = "10.111.0.2"
        private const val TUN_MTU = 1500
    }
}
