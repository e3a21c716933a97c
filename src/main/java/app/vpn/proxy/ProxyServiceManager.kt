/*
 * Drives the client side of the VPN proxy service: it decides when to start, bind, update and stop
 * it, mirrors the service state in mState, and posts a ProxyEvent snapshot over EventBus whenever
 * that snapshot changes. A start runs network check, then startVpnAsync config fetch, then
 * startService and bindService, then onServiceConnected, then doProxyServiceStart; from there the
 * ProxyServiceCallback binder stub feeds state, link info, traffic and timer updates back in. The
 * singleton is also a main-looper Handler whose what=1 message refreshes the snapshot while
 * CONNECTING or STOPPING. It subscribes to its own status events to release parked connect and
 * stop waiters, replay deferred config updates and react to ad, line and mode changes. The
 * reward-ad, extend and same-country prompts appear only on an active HomeBaseActivity.
 */
package app.vpn.proxy

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.DeadObjectException
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.view.View
import android.view.Window
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import app.core.base.common.util.AppLogger
import app.core.base.common.util.LogRecorder
import app.vpn.model.ProxyErrorInfo
import app.vpn.model.event.DealResultEvent
import app.vpn.model.event.ProxyEvent
import app.vpn.model.event.TimerLeftEvent
import app.vpn.model.event.TrafficEvent
import app.vpn.model.event.VpnEvent
import app.vpn.model.event.VpnEventType
import app.vpn.util.VpnSessionHelper

import com.google.common.base.Strings
import com.google.firebase.ktx.Firebase
import com.google.firebase.perf.ktx.performance
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.norroro.shield.wifi.R
import com.valtavo.client.app.analytics.TraceHelper
import com.valtavo.client.app.manager.ApiManager
import com.valtavo.client.app.manager.CurrentVPNStoreManager
import com.valtavo.client.app.manager.api.AliveLogApi
import com.valtavo.client.app.manager.api.ConnectedReportApi
import com.valtavo.client.app.manager.api.UploadLogApi
import com.valtavo.client.app.manager.config.ServerConfigManager
import com.valtavo.client.app.model.VPNLinkInfo
import com.valtavo.client.app.model.VPNStartConfig
import com.valtavo.client.app.model.event.MessageSocketConnect
import com.valtavo.client.app.model.event.MessageVPNConfigLineChanged
import com.valtavo.client.app.model.event.MessageVPNConfigStreamModeChanged
import com.valtavo.client.app.report.ConnectReporter
import com.valtavo.client.app.ui.dialog.ExtendTipDialog
import com.valtavo.client.app.util.MessageUtils
import com.valtavo.client.app.util.ServiceCallGuard
import com.valtavo.client.app.util.ServiceUtils
import com.valtavo.client.app.util.notification.NotificationBuilder
import com.valtavo.client.app.util.notification.NotificationUtils
import com.valtavo.logic.core.aidl.IProxyService
import com.valtavo.logic.core.aidl.IProxyServiceCallback
import com.valtavo.logic.core.application.ADFreeBaseApplication
import com.valtavo.logic.core.bean.VPNActionStartStyle
import com.valtavo.logic.core.bean.VPNActionStopStyle
import com.valtavo.logic.core.bean.VPNStatus
import com.valtavo.logic.core.bean.VPNStatusForLogic
import com.valtavo.logic.core.bean.ads.enums.AdPosition
import com.valtavo.logic.core.bean.ads.enums.AdShowStep
import com.valtavo.logic.core.bean.event.MessageAdShowOrHide
import com.valtavo.logic.core.manager.ads.FreeAdsManager
import com.valtavo.logic.core.pages.base.BaseSwipeBackActivity
import com.valtavo.logic.core.pages.home.HomeBaseActivity
import com.valtavo.logic.core.proxy.ProxyService
import com.valtavo.logic.core.util.NetworkListenerHelper

import core.report.TipData
import core.report.TipHelper
import core.ui.base.bind
import core.util.IntentUtils
import core.util.UiUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Type
import java.text.DecimalFormat
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import vpnlib.location.FlagResolver

/**
 * The private constructor plus the companion getInstance make this a process-wide singleton.
 * Extending Handler on the main looper lets notifyStatusChange schedule the what=1 refresh ticks
 * that handleMessage processes, and lets postDelayed run teardown steps on the main thread.
 */
class ProxyServiceManager private constructor() : Handler(Looper.getMainLooper()) {

    /**
     * Local view of the VPN state. Only notifyStatusChange assigns it. It starts at STOPPED, so
     * the first startVpnService passes its guard; while the post-connect ad flow runs it can stay
     * CONNECTING after the service itself already reports CONNECTED.
     */
    private var mState = VPNStatus.STOPPED

    /**
     * Remaining refresh ticks for handleMessage. Every notifyStatusChange branch resets it to 5,
     * and buildStatusInfo copies it into each ProxyEvent, so each tick builds a snapshot with a
     * new count.
     */
    private var retryNum = 5

    /**
     * One connection object serves every bindService call and the unbindService in
     * stopProxyServiceSafely; unbinding needs the same instance that was bound.
     */
    private val mServiceConnection = ProxyServiceConnection()

    /**
     * A single callback instance is registered on connect and unregistered on stop, so the
     * unregister call matches the earlier register.
     */
    private val mCallback = ProxyServiceCallback()

    /**
     * Registering in init means the singleton receives every VpnEvent post for its whole life,
     * including the ProxyEvent snapshots it posts itself; this class never unregisters.
     */
    init {
        EventBus.getDefault().register(this)
    }

    /**
     * Keyed by ad unit id: SHOW puts an entry and any other type removes it. The map size is sent
     * to the service as the number of ads currently showing, and a repeated SHOW for the same unit
     * overwrites the entry, so it is counted once.
     */
    private val adShowMap: ConcurrentMap<String, MessageAdShowOrHide.AdShowData> = ConcurrentHashMap()

    /**
     * Emitters from connectVpnAsync, parked until onMessageEvent sees CONNECTED as a change from
     * lastStatus, or sees STOPPING or STOPPED. Every release emits true, so a waiter cannot tell a
     * finished connect from a stop.
     */
    private val waiterAfterConnectList: MutableList<ObservableEmitter<Boolean>> =
        Collections.synchronizedList(ArrayList<ObservableEmitter<Boolean>>())
    /**
     * Emitters from stopVpnAsync; only a STOPPED status event releases them.
     */
    private val waiterAfterStopList: MutableList<ObservableEmitter<Boolean>> =
        Collections.synchronizedList(ArrayList<ObservableEmitter<Boolean>>())

    /**
     * Passed to the service on each start. onBoostRewardEarned sets it true, onServiceConnected
     * restores it from a running service, and a STOPPING or STOPPED status event resets it to
     * false.
     */
    private var mIsBoost = false

    /**
     * Binder proxy, set in onServiceConnected and cleared in stopProxyServiceSafely. Every use
     * goes through ?., so while it is null the remote calls are skipped without error.
     */
    private var mProxyService: IProxyService? = null

    /**
     * Last config from startVpnAsync, or the one read back from an already connected service.
     * startVpnAsync reuses its serverConfig when needPrepare is false, and updateVpnService reuses
     * its startStyle.
     */
    private var vpnConfig: VPNStartConfig? = null

    /**
     * Non-null while the config fetch for a start is in flight; stopVpnService checks it to cancel
     * a start before the service is launched.
     */
    private var prepareConfigDisposable: Disposable? = null

    /**
     * Non-null while the pre-start network check runs; stopVpnService disposes it to abort the
     * start at its earliest phase.
     */
    private var networkCheckDisposable: Disposable? = null

    /**
     * Subscription to the LINK_AFTER ad. While it is non-null, isVpnConnected is true even though
     * mState is still CONNECTING.
     */
    private var adsDisposable: Disposable? = null

    /**
     * Subscription waiting for the VPN network after the service reports CONNECTED; it has the
     * same effect on isVpnConnected as adsDisposable.
     */
    private var serviceCheckDisposable: Disposable? = null

    /**
     * Kept so onServiceConnected can apply it to a service that binds later; null means no level
     * was ever set.
     */
    private var logLevel: Long? = null

    /**
     * True from the start of updateVpnService until onStartProxyResult reports an update, the new
     * config arrives while not CONNECTED, the fetch fails, or a STOPPED event arrives.
     */
    private var isUpdating: Boolean = false

    /**
     * Set when an update is requested while another runs or cannot apply yet; it is replayed on
     * the next CONNECTED transition or after a successful update result.
     */
    private var isUpdateAgain: Boolean = false

    /**
     * Last parsed link info. parseLinkInfoAsync overwrites it on every call, even with a null
     * parse result.
     */
    private var currentLinkInfo: VPNLinkInfo? = null

    /**
     * Snapshot last posted. notifyVpnStatusChange compares each new snapshot against it and takes
     * lastStatus and serviceState from it.
     */
    private var currentStatusInfo: ProxyEvent? = null

    private var isDelayChecked = false

    /**
     * Builds the snapshot lazily with tag "01". It returns the cached instance itself, so callers
     * that set serviceState.isStarted change the cached snapshot in place.
     */
    fun getVpnStatusInfo(): ProxyEvent {
        if (currentStatusInfo == null) {
            currentStatusInfo = buildStatusInfo("01")
        }
        return currentStatusInfo ?: buildStatusInfo("02")
    }

    /**
     * Builds a fresh snapshot, copies the previous status into lastStatus and carries over the
     * existing serviceState object. It posts only when equals reports a difference from the cache,
     * so repeated calls with nothing new post nothing. onMessageEvent relies on lastStatus to
     * detect transitions such as STOPPED to CONNECTING.
     */
    fun notifyVpnStatusChange(logTag: String) {
        val tmpStatusInfo = buildStatusInfo(logTag)
        // lastStatus is the status of the previously cached snapshot, not of the previous mState,
        // so it trails by exactly one accepted snapshot.
        tmpStatusInfo.lastStatus = currentStatusInfo?.status
        // serviceState is the same object across successive snapshots, so an isStarted flag set on
        // one survives rebuilding.
        tmpStatusInfo.serviceState = currentStatusInfo?.serviceState
        if (!tmpStatusInfo.equals(currentStatusInfo)) {
            currentStatusInfo = tmpStatusInfo
            AppLogger.log(TAG, "ProxyService Life Manager notifyVPNStatusChange: $tmpStatusInfo")
            EventBus.getDefault().post(ProxyEvent.from(tmpStatusInfo))
        }
    }

    /**
     * Entry point for starting. It proceeds only when VPN is enabled and mState is STOPPED. It
     * switches to CONNECTING at once, so a second call is rejected, then checks the network
     * asynchronously: connected leads to startProxyService; offline reports a start with result
     * -1, posts the no-internet failure and steps CONNECTING, STOPPING, STOPPED; a failed check
     * still starts.
     */
    @SuppressLint("CheckResult")
    fun startVpnService(vpnActionStartStyle: VPNActionStartStyle) {
        if (!ADFreeBaseApplication.app.isVpnEnabled()) {
            return
        }
        AppLogger.log(TAG, "ProxyService Life Manager startVpnService startStyle=$vpnActionStartStyle")
        // Any state other than STOPPED means a start or a stop is already under way, so the call
        // is ignored.
        if (mState != VPNStatus.STOPPED) {
            return
        }
        // Setting CONNECTING before the asynchronous check also arms the 1.5 s refresh timer
        // through notifyStatusChange.
        notifyStatusChange("27", VPNStatus.CONNECTING)

        networkCheckDisposable = NetworkListenerHelper.getInstance().checkNetworkAsync().subscribe(
            { networkState ->
                networkCheckDisposable?.dispose()
                // Clearing the field tells stopVpnService the check has finished, so a stop from
                // this point on falls through to the config or service branches.
                networkCheckDisposable = null
                if (networkState.isConnected) {
                    startProxyService(vpnActionStartStyle)
                } else {
                    ConnectReporter.reportStart(vpnActionStartStyle)
                    ConnectReporter.reportResult(vpnActionStartStyle, -1)
                    EventBus.getDefault().post(VpnEvent(VpnEventType.ON_VPN_PROXY_DEAL_FAILED_BECAUSE_NO_INTERNET, ""))
                    // STOPPING is emitted only when still CONNECTING, so listeners see the same
                    // state sequence as in a normal stop.
                    if (mState == VPNStatus.CONNECTING) {
                        notifyStatusChange("291", VPNStatus.STOPPING)
                    }
                    notifyStatusChange("301", VPNStatus.STOPPED)
                    // A build-time resource flag decides whether the offline case also shows a
                    // dialog.
                    if (ADFreeBaseApplication.app.resources.getBoolean(R.bool.is_show_error_dialog_because_no_internet)) {
                        showNoNetworkTip()
                    }
                }
            }
        ) { _: Throwable ->
            // 网络检查失败时仍然尝试启动服务
            networkCheckDisposable?.dispose()
            networkCheckDisposable = null
            startProxyService(vpnActionStartStyle)
        }
    }

    /**
     * Fetches a fresh config with needPrepare true. On an IO thread it stores the config, starts
     * ProxyService (as a foreground service only when a notification can be built and
     * notifications are enabled) and binds with BIND_AUTO_CREATE. The VPN start command itself
     * goes out later, from onServiceConnected through doProxyServiceStart. Errors from the fetch
     * are ignored here.
     */
    fun startProxyService(vpnActionStartStyle: VPNActionStartStyle) {
        prepareConfigDisposable = startVpnAsync(vpnActionStartStyle, true)
            .observeOn(Schedulers.io())
            .subscribe({ config: VPNStartConfig ->
                mIsBoost = !ADFreeBaseApplication.app.resources.getBoolean(R.bool.is_support_boost)
                prepareConfigDisposable?.dispose()
                prepareConfigDisposable = null
                vpnConfig = config
                // A null result from NotificationBuilder with an empty title and text is taken to
                // mean that no notification can be built.
                val isCalcNotificationSuccess = NotificationBuilder(null).build("", "") != null
                val isOpenNotification = NotificationUtils.areNotificationsEnabled()
                // Example: the notification builds but the user has turned notifications off, so
                // the result is false and the service starts as a plain service.
                val useForegroundService = isCalcNotificationSuccess && isOpenNotification
                val msg = "ProxyService Life Manager startService and bindService: useForegroundService = " + useForegroundService +
                        ", isCalcNotificationSuccess=" + isCalcNotificationSuccess + ", isOpenNotification=" + isOpenNotification + ","
                AppLogger.log(TAG, msg)
                LogRecorder.record(msg)
                ServiceUtils.startService(ADFreeBaseApplication.app, ProxyService::class.java, useForegroundService)
                ADFreeBaseApplication.app.bindService(
                    Intent(ADFreeBaseApplication.app, ProxyService::class.java),
                    mServiceConnection,
                    Context.BIND_AUTO_CREATE
                )
            }, { _: Throwable -> })
    }

    /**
     * Reattaches to a service that is still running, so onServiceConnected can restore mState,
     * config and boost from it. If no service runs, alive statistics left from an earlier session
     * are uploaded instead.
     */
    fun bindProxyServiceIfRunning() {
        if (ServiceUtils.isServiceRunning(ADFreeBaseApplication.app, ProxyService::class.java)) {
            ADFreeBaseApplication.app
                .bindService(Intent(ADFreeBaseApplication.app, ProxyService::class.java), mServiceConnection, Context.BIND_AUTO_CREATE)
        } else {
            uploadVpnAliveStatus()
        }
    }

    /**
     * Returns "-" unless isVpnConnected. When connected with the "00" selection, it uses the
     * country stored at start time and falls back to "-". The result is uppercased with the
     * default locale; for example, a stored "de" gives "DE".
     */
    fun getCountryCode(): String {
        var countryCode = CurrentVPNStoreManager.getInstance().getSelectedCountryCode()
        if (isVpnConnected()) {
            // 连接状态下使用最后一次连接的国家
            if (countryCode == "00") {
                countryCode = ADFreeBaseApplication.storage.getString("net_line_connect_country_code", "")
                if (countryCode == null || Strings.isNullOrEmpty(countryCode)) {
                    countryCode = "-"
                }
            }
        } else {
            countryCode = "-"
        }
        return countryCode!!.uppercase(Locale.getDefault())
    }

    //sdk更新用户信息
    fun updateAccount(gid: String, rid: String) {
        Observable.create { emitter: ObservableEmitter<Boolean> ->
            mProxyService?.updateAccount(gid, rid)
            emitter.onNext(true)
            emitter.onComplete()
        }.subscribeOn(Schedulers.io()).subscribe(
            { _: Boolean -> },
        ) { _: Throwable -> }
    }

    /**
     * Assembles a ProxyEvent from mState, retryNum, the boost flag and country data. Before app
     * init succeeds, every country field is empty and global mode is false. With the "00"
     * selection, the server country comes from the stored last-connect code only while CONNECTED.
     * An explicit selection supplies both the name lookup and the code. Example: selection "00",
     * CONNECTED, stored "jp" gives serverCountryCode "jp" plus the name FlagResolver returns for
     * it.
     */
    fun buildStatusInfo(logTag: String): ProxyEvent {
        var serverCountryName = ""  //连接状态下使用最后一次连接的国家名字
        val isGlobalMode: Boolean
        val selectedCountryCode: String?
        val serverCountryCode: String
        if (ADFreeBaseApplication.app.isInitSuccess()) {
            isGlobalMode = CurrentVPNStoreManager.getInstance().isGlobalMode()
            selectedCountryCode = CurrentVPNStoreManager.getInstance().getSelectedCountryCode()
            if (selectedCountryCode == "00") {
                if (mState == VPNStatus.CONNECTED) {
                    val countryCode = ADFreeBaseApplication.storage.getString("net_line_connect_country_code", "")
                    if (countryCode != null && !Strings.isNullOrEmpty(countryCode)) {
                        serverCountryName = FlagResolver.countryName(ADFreeBaseApplication.app, countryCode)
                        serverCountryCode = countryCode
                    } else {
                        serverCountryCode = ""
                    }
                } else {
                    serverCountryCode = ""
                }
            } else if (!Strings.isNullOrEmpty(selectedCountryCode)) {
                serverCountryName = FlagResolver.countryName(ADFreeBaseApplication.app, selectedCountryCode)
                serverCountryCode = selectedCountryCode!!
            } else {
                serverCountryCode = ""
            }
        } else {
            selectedCountryCode = ""
            serverCountryCode = ""
            isGlobalMode = false
        }
        // 是否为加强版服务
        val vpnStatusForLogic =
            if (isVpnConnected()) if (isBoostStatus()) VPNStatusForLogic.BOOST else VPNStatusForLogic.VPN else VPNStatusForLogic.GENERAL
        return ProxyEvent(
            logTag, mState, null, retryNum, mIsBoost, vpnStatusForLogic, null,
            selectedCountryCode, serverCountryName, serverCountryCode, isGlobalMode
        )
    }

    /**
     * The only method that changes mState. Every branch resets retryNum to 5 and clears pending
     * what=1 messages. CONNECTING and STOPPING rearm the 1.5 s timer; CONNECTED and STOPPED leave
     * it off. CONNECTED posts twice: at once with suffix -1, and with -2 after link info has been
     * fetched and parsed. Any other status value changes nothing.
     */
    fun notifyStatusChange(logTag: String, status: VPNStatus) {
        when (status) {
            VPNStatus.CONNECTING -> {
                mState = VPNStatus.CONNECTING
                // Removing before sending keeps at most one refresh tick pending.
                removeMessages(1)
                retryNum = 5
                sendEmptyMessageDelayed(1, 1500L)
                notifyVpnStatusChange(logTag)
            }
            VPNStatus.CONNECTED -> {
                mState = VPNStatus.CONNECTED
                removeMessages(1)
                retryNum = 5
                notifyVpnStatusChange("$logTag-1")
                // If link info cannot be fetched, for example because the service is unbound, only
                // the -1 snapshot is posted.
                fetchLinkInfoAsync().subscribe(
                    { _: VPNLinkInfo -> notifyVpnStatusChange("$logTag-2") },
                ) { _: Throwable -> }
            }
            VPNStatus.STOPPED -> {
                removeMessages(1)
                mState = VPNStatus.STOPPED
                retryNum = 5
                notifyVpnStatusChange(logTag)
            }
            VPNStatus.STOPPING -> {
                removeMessages(1)
                mState = VPNStatus.STOPPING
                retryNum = 5
                sendEmptyMessageDelayed(1, 1500L)
                notifyVpnStatusChange(logTag)
            }
            else -> {}
        }
    }

    // 状态刷新定时器：连接中或断开中时每 1.5 秒刷新一次，最多 retryNum 次
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        // Trace from retryNum 5: ticks at 1.5, 3, 4.5 and 6 s bring it to 4, 3, 2 and 1 and post a
        // "26" refresh while CONNECTING or STOPPING. The tick at 7.5 s reaches 0, posts "24" once
        // and schedules nothing more. A tick that arrives after mState has become CONNECTED or
        // STOPPED, with retryNum still above 0, does nothing.
        if (msg.what == 1) {
            if (retryNum > 0) {
                retryNum--
            }
            if (retryNum <= 0) {
                notifyVpnStatusChange("24")
            } else if (mState == VPNStatus.CONNECTING || mState == VPNStatus.STOPPING) {
                notifyVpnStatusChange("26")
                removeMessages(1)
                sendEmptyMessageDelayed(1, 1500L)
            }
        }
    }

    /**
     * Receives bind results. Its work runs on an IO thread because binder calls are synchronous
     * and would otherwise block the main thread.
     */
    inner class ProxyServiceConnection : ServiceConnection {
        //服务连接成功的回调
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            // Wraps the binder, registers the callback and applies any saved log level. It then
            // reconciles local and remote state: a service already CONNECTED restores config,
            // mode, country and boost and marks CONNECTED; a manager that is STOPPING or STOPPED
            // schedules teardown; otherwise mState follows the service, and when CONNECTING the
            // start command is sent.
            Observable.create { emitter: ObservableEmitter<Boolean> ->
                AppLogger.log(TAG, "ProxyService Life Manager onServiceConnected")
                try {
                    ServiceCallGuard.check()
                    mProxyService = IProxyService.Stub.asInterface(iBinder)
                    mProxyService?.registerCallback(mCallback)
                    val level = logLevel
                    if (level != null) {
                        mProxyService?.setLogLevel(level)
                    }
                    if (mProxyService?.asBinder()?.isBinderAlive == true) {
                        AppLogger.log(TAG, "ProxyService Life Manager onServiceConnected mProxyService?.state=" + mProxyService?.state + " mState=" + mState + " ")
                        if (mProxyService?.state == VPNStatus.CONNECTED.code) {
                            // Global mode is restored as the inverse of the config's smart mode,
                            // and as not global when there is no config. The country falls back to
                            // "00" when the config has none.
                            vpnConfig = if (!Strings.isNullOrEmpty(mProxyService?.vpnStartConfig)) VPNStartConfig.fromJson(mProxyService?.vpnStartConfig) else null
                            CurrentVPNStoreManager.getInstance().setGlobalMode(if (vpnConfig == null) false else !vpnConfig!!.isSmartMode, false)
                            val country = vpnConfig?.countryCode ?: "00"
                            CurrentVPNStoreManager.getInstance().setSelectedCountryCode(country, false)
                            mIsBoost = mProxyService?.isBoost ?: false
                            // Marking the shared serviceState started lets stopVpnService send
                            // stop to this service later.
                            getVpnStatusInfo().serviceState.isStarted = true
                            notifyStatusChange("11", VPNStatus.CONNECTED)
                        }
                        // Reached when a stop was requested before the bind completed. The
                        // teardown is posted 500 ms later on the main looper instead of running
                        // inside this emitter.
                        if (mState == VPNStatus.STOPPING || mState == VPNStatus.STOPPED) {
                            AppLogger.log(TAG, "ProxyService Life Manager onServiceConnected and onStopVpn")
                            postDelayed({ stopProxyServiceSafely() }, 500L)
                            emitter.onNext(true)
                            emitter.onComplete()
                            return@create
                        }
                        // STATE_IDLE means the service has not begun connecting, so it maps to
                        // CONNECTING and doProxyServiceStart runs next. A code VPNStatus cannot
                        // map becomes STOPPED.
                        val vpnStatus = if (mProxyService?.state == ProxyService.STATE_IDLE) {
                            VPNStatus.CONNECTING
                        } else {
                            VPNStatus.fromCode(mProxyService?.state) ?: VPNStatus.STOPPED
                        }
                        notifyStatusChange("12", vpnStatus)
                        if (mState == VPNStatus.CONNECTING) {
                            AppLogger.log(TAG, "ProxyService Life Manager onServiceConnected and doProxyServiceStart")
                            doProxyServiceStart()
                        } else {
                            AppLogger.log(TAG, "ProxyService Life Manager onServiceConnected and ProxyService have been start")
                        }
                    }

                    emitter.onNext(true)
                    emitter.onComplete()
                } catch (ex: RemoteException) {
                    AppLogger.error(TAG, "on service connected exception", ex)
                    LogRecorder.record("on service connected exception", ex)
                    // The empty error subscriber below ignores this, so the log and LogRecorder
                    // entries are the only trace of a failed connect setup.
                    emitter.onError(ex)
                    emitter.onComplete()
                }
            }.subscribeOn(Schedulers.io()).subscribe(
                { _: Boolean -> },
            ) { _: Throwable -> }
        }

        /**
         * Called when the service process goes away. Unless already STOPPED, it runs the full
         * teardown so mState ends STOPPED and the alive statistics are uploaded.
         */
        override fun onServiceDisconnected(componentName: ComponentName) {
            AppLogger.log(TAG, "ProxyService Life Manager onServiceDisconnected")
            if (mState != VPNStatus.STOPPED) {
                stopProxyServiceSafely()
            }
        }
    }

    /**
     * Waits 50 ms on an IO thread, then runs the extend check on the main thread, where the dialog
     * can be shown.
     */
    fun delayCheckConnectStatus() {
        Observable.create { emitter: ObservableEmitter<Boolean> ->
            Thread.sleep(50L)
            emitter.onNext(true)
            emitter.onComplete()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ _: Boolean ->
                isDelayChecked = true
                checkVpnConnectStatusAndTipForExtend()
            }, { _: Throwable -> })
    }

    /**
     * Acts only while the snapshot says CONNECTED. It asks the service for its remaining alive
     * seconds and shows ExtendTipDialog on an active home page when the value is below the store
     * threshold. Example: 120 s left with threshold 300 shows the dialog; 600 s only logs. Cancel
     * shows the LINK_SIMPLE ad and extend runs showExtendAdAsync. An unbound service yields 0,
     * which is below any positive threshold.
     */
    fun checkVpnConnectStatusAndTipForExtend() {
        if (getVpnStatusInfo().status == VPNStatus.CONNECTED) {
            getServiceAliveLimitInSecondsAsync().subscribe({ serviceAliveLimitInSeconds: Long ->
                if (serviceAliveLimitInSeconds < CurrentVPNStoreManager.getInstance().getExtendTipThresholdSeconds()) {
                    val activity = ADFreeBaseApplication.app.currentActivity.get()
                    if (activity is HomeBaseActivity && activity.isPageActive()) {
                        val dialog = ExtendTipDialog(activity, object : ExtendTipDialog.Listener {
                            override fun onCancelClick() {
                                FreeAdsManager.getInstance().showAd(AdPosition.LINK_SIMPLE, true)
                                    .subscribe({ }, { _: Throwable -> })
                            }

                            override fun onExtendClick() {
                                showExtendAdAsync().subscribe({ _: AdShowStep -> }, { _: Throwable -> })
                            }
                        })
                        activity.addDialog(dialog)
                        dialog.show()
                    }
                } else {
                    AppLogger.log(TAG, "execCheckVPNConnectStatusAndTipForExtend failed because no need show extend dialog")
                    LogRecorder.record("execCheckVPNConnectStatusAndTipForExtend failed because no need show extend dialog")
                }
            }, { _: Throwable -> })
        }
    }

    /**
     * Full local teardown on an IO thread: unregister the callback (a dead binder is logged and
     * skipped), unbind (an IllegalArgumentException from an unbound connection is logged), stop
     * the service, drop the binder, clear isStarted, move to STOPPED and upload alive statistics.
     * It does not depend on mState, so it also ends a session the service stopped on its own.
     */
    fun stopProxyServiceSafely() {
        Observable.create { emitter: ObservableEmitter<Boolean> ->
            AppLogger.log(TAG, "ProxyService Life Manager onStopVpn")
            try {
                ServiceCallGuard.check()
                mProxyService?.unregisterCallback(mCallback)
            } catch (er: DeadObjectException) {
                AppLogger.error(TAG, "mProxyService?.unregisterCallback Unexpected Exception", er)
                LogRecorder.record("mProxyService?.unregisterCallback Unexpected Exception", er)
            }
            try {
                ADFreeBaseApplication.app.unbindService(mServiceConnection)
            } catch (ex: IllegalArgumentException) {
                AppLogger.error(TAG, "ProxyService Life Manager ADFreeBaseApplication.app.unbindService Unexpected Exception", ex)
                LogRecorder.record("ProxyService Life Manager ADFreeBaseApplication.app.unbindService Unexpected Exception", ex)
            }
            ServiceUtils.stopService(ADFreeBaseApplication.app, ProxyService::class.java)
            mProxyService = null
            getVpnStatusInfo().serviceState.isStarted = false
            notifyStatusChange("34", VPNStatus.STOPPED)

            uploadVpnAliveStatus()
            emitter.onNext(true)
            emitter.onComplete()
        }.subscribeOn(Schedulers.io()).subscribe(
            { _: Boolean -> },
        ) { _: Throwable -> }
    }

    /**
     * Sends the start command only while CONNECTING and when a config exists. The boost flag comes
     * from mIsBoost; the last argument is false here, while updateVpnService passes true on the
     * same call.
     */
    fun doProxyServiceStart() {
        AppLogger.log(TAG, "ProxyService Life Manager doProxyServiceStart")
        if (mState == VPNStatus.CONNECTING) {
            val config = vpnConfig
            if (config != null) {
                ServiceCallGuard.check()
                mProxyService?.start(
                    config.startStyle?.value,
                    config.isSmartMode,
                    config.serverConfig,
                    config.protocol,
                    config.countryCode,
                    config.extraInfo,
                    mIsBoost,
                    false
                )
            }
        }
    }

    /**
     * Acts only while CONNECTING or CONNECTED, and isStopBecauseTimeout is only logged. The checks
     * run from the earliest phase onward: a pending network check or config fetch is cancelled and
     * the state steps straight to STOPPED without touching the service. Otherwise, if the service
     * reported a start, ad and network-wait subscriptions are dropped and stop is sent. The final
     * STOPPING waits for the service's STOPPED callback to complete the teardown.
     */
    @SuppressLint("CheckResult")
    fun stopVpnService(vpnActionStopStyle: VPNActionStopStyle, isStopBecauseTimeout: Boolean) {
        if (!ADFreeBaseApplication.app.isVpnEnabled()) {
            return
        }
        AppLogger.log(TAG, "ProxyService Life Manager stopVpnService isStopBecauseTimeout=$isStopBecauseTimeout")
        if (mState != VPNStatus.CONNECTING && mState != VPNStatus.CONNECTED) {
            return
        }
        if (mState == VPNStatus.STOPPED) {
            return
        }
        // Checked first because while the network check runs neither a config fetch nor a bound
        // service exists yet.
        if (networkCheckDisposable != null && !networkCheckDisposable!!.isDisposed) {
            AppLogger.log(TAG, "ProxyService Life Manager stopVpnService not Disposed: net check")
            networkCheckDisposable?.dispose()
            networkCheckDisposable = null
            if (mState == VPNStatus.CONNECTING) {
                notifyStatusChange("291", VPNStatus.STOPPING)
            }
            notifyStatusChange("301", VPNStatus.STOPPED)
            return
        }
        if (prepareConfigDisposable != null && !prepareConfigDisposable!!.isDisposed) {
            AppLogger.log(TAG, "ProxyService Life Manager stopVpnService not Disposed: prepare config")
            prepareConfigDisposable?.dispose()
            prepareConfigDisposable = null
            if (mState == VPNStatus.CONNECTING) {
                notifyStatusChange("29", VPNStatus.STOPPING)
            }
            notifyStatusChange("30", VPNStatus.STOPPED)
            return
        }
        AppLogger.log(TAG, "ProxyService Life Manager stopVpnService mProxyService stop")
        // isStarted comes from a successful onStartProxyResult or from reconnecting to a connected
        // service. When it is false, no stop command is sent and only STOPPING is posted below.
        if (getVpnStatusInfo().serviceState.isStarted) {
            adsDisposable?.dispose()
            adsDisposable = null
            serviceCheckDisposable?.dispose()
            serviceCheckDisposable = null
            if (mState == VPNStatus.CONNECTING) {
                notifyStatusChange("32", VPNStatus.STOPPING)
            }
            try {
                ServiceCallGuard.check()
                mProxyService?.stop(vpnActionStopStyle.value)
            } catch (re: RemoteException) {
                AppLogger.error(TAG, "ProxyService Life Manager stopVpnService error", re)
            }
        }
        // From CONNECTED this is the first STOPPING; from CONNECTING it follows the "32" one and
        // rearms the refresh timer again.
        notifyStatusChange("33", VPNStatus.STOPPING)
    }

    /**
     * @param needPrepare 为 true 或没有可用的服务器配置时，重新获取服务器配置。
     */
    fun startVpnAsync(vpnActionStartStyle: VPNActionStartStyle, needPrepare: Boolean): Observable<VPNStartConfig> {
        // Before anything else it records the selected country as the last-connect country, so
        // buildStatusInfo and getCountryCode read it later. It emits one VPNStartConfig with
        // protocol "falcon" and smart mode set to not global. The cached serverConfig is reused
        // only when it is non-empty and needPrepare is false. Work runs on IO and results arrive
        // on the main thread.
        return Observable.create { emitter: ObservableEmitter<VPNStartConfig> ->
            val selectCountry = CurrentVPNStoreManager.getInstance().getSelectedCountryCode()
            if (selectCountry == "00") {
                // An empty value makes buildStatusInfo and getCountryCode treat the auto selection
                // as having no connected country.
                ADFreeBaseApplication.storage.putString("net_line_connect_country_code", "")
            } else {
                ADFreeBaseApplication.storage.putString("net_line_connect_country_code", selectCountry)
            }
            val isSmartMode = !CurrentVPNStoreManager.getInstance().isGlobalMode()
            if (!Strings.isNullOrEmpty(vpnConfig?.serverConfig) && !needPrepare) {
                val serverConfig = vpnConfig?.serverConfig ?: ""
                val configTimestamp = CurrentVPNStoreManager.getInstance().getConfigTimestamp()
                emitter.onNext(
                    VPNStartConfig(vpnActionStartStyle, null, isSmartMode, serverConfig, "falcon", selectCountry, configTimestamp)
                )
                emitter.onComplete()
            } else {
                // A null config from the fetch becomes an empty string, which a later call with
                // needPrepare false will not reuse, so that call fetches again.
                ServerConfigManager.getInstance().fetchServerConfig().subscribe(
                    { serverConfig: String? ->
                        emitter.onNext(
                            VPNStartConfig(
                                vpnActionStartStyle, null, isSmartMode, serverConfig ?: "", "falcon", selectCountry,
                                CurrentVPNStoreManager.getInstance().getConfigTimestamp()
                            )
                        )
                        emitter.onComplete()
                    }
                ) { throwable: Throwable ->
                    emitter.onError(throwable)
                    emitter.onComplete()
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Completes at once when CONNECTED. Otherwise it triggers a start and parks the emitter until
     * onMessageEvent releases it; if startVpnService's guards reject the start, the emitter waits
     * for the next CONNECTED, STOPPING or STOPPED event.
     */
    fun connectVpnAsync(startStyle: VPNActionStartStyle): Observable<Boolean> {
        return Observable.create { emitter: ObservableEmitter<Boolean> ->
            if (mState == VPNStatus.CONNECTED) {
                emitter.onNext(true)
                emitter.onComplete()
            } else {
                startVpnService(startStyle)
                waiterAfterConnectList.add(emitter)
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Completes at once when STOPPED. Otherwise it requests an ordinary stop and parks the emitter
     * until a STOPPED status event arrives, even if stopVpnService's guards ignored the request.
     */
    fun stopVpnAsync(vpnActionStyle: VPNActionStopStyle): Observable<Boolean> {
        return Observable.create { emitter: ObservableEmitter<Boolean> ->
            if (mState == VPNStatus.STOPPED) {
                emitter.onNext(true)
                emitter.onComplete()
            } else {
                stopVpnService(vpnActionStyle, false)
                waiterAfterStopList.add(emitter)
            }
        }.subscribeOn(Schedulers.io())
    }

    // 加强版连接
    fun boostVpnConnect(adPosition: AdPosition) {
        // Acts only while CONNECTED. For LINK_BOOST with no cached ad, it shows the MAIN_BOOST ad
        // instead. Otherwise it asks on the active home page with a two-button dialog: cancel
        // shows MAIN_BOOST for LINK_BOOST, and confirm runs showBoostAdAsync. Without an active
        // home page, only a log line is written.
        if (mState != VPNStatus.CONNECTED) {
            AppLogger.log(TAG, "boostVPNConnect failed because vpn is not connected")
            LogRecorder.record("boostVPNConnect failed because vpn is not connected")
            return
        }
        if (adPosition == AdPosition.LINK_BOOST && FreeAdsManager.getInstance().isAdCacheEmpty(adPosition)) {
            val failStr = "boostVPNConnect DFreeAds show $adPosition failed because have no cache"
            AppLogger.log(TAG, failStr)
            LogRecorder.record(failStr)
            // 弹main boost广告
            FreeAdsManager.getInstance().showAd(AdPosition.MAIN_BOOST, true)
                .subscribe({ }, { _: Throwable -> })
            return
        }
        val activity = ADFreeBaseApplication.app.currentActivity.get()
        if (activity is HomeBaseActivity && activity.isPageActive()) {
            val listenDialog = Dialog(activity)
            listenDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            listenDialog.setContentView(R.layout.dialog_common_tip)
            // The dialog cannot be cancelled by back or by an outside touch, so only the two
            // buttons close it.
            listenDialog.setCancelable(false)
            listenDialog.setCanceledOnTouchOutside(false)
            listenDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val title = listenDialog.findViewById<TextView>(R.id.title)
            val content = listenDialog.findViewById<TextView>(R.id.content)
            val menu1 = listenDialog.findViewById<TextView>(R.id.left_btn)
            val menu2 = listenDialog.findViewById<TextView>(R.id.right_btn)
            menu1.setTextColor(ContextCompat.getColor(ADFreeBaseApplication.app, R.color.gray_color))
            title.setText(R.string.dialog_title_tip)
            content.setText(R.string.dialog_content_boost_connect)
            menu1.setText(R.string.dialog_btn_cancel)
            menu2.setText(R.string.dialog_button_boost_connect)
            menu1.setOnClickListener { _: View? ->
                listenDialog.dismiss()
                if (adPosition == AdPosition.LINK_BOOST) {
                    // 弹Main boost广告
                    FreeAdsManager.getInstance().showAd(AdPosition.MAIN_BOOST, true)
                        .subscribe({ }, { _: Throwable -> })
                }
            }
            menu2.setOnClickListener { _: View? ->
                listenDialog.dismiss()
                showBoostAdAsync(adPosition).subscribe({ _: AdShowStep -> }, { _: Throwable -> })
            }
            activity.addDialog(listenDialog)
            listenDialog.show()
            return
        }
        val failStr = "boostVPNConnect DFreeAds show $adPosition failed because have no correct activity"
        AppLogger.log(TAG, failStr)
        LogRecorder.record(failStr)
    }

    fun showBoostAdAsync(adPosition: AdPosition): Observable<AdShowStep> {
        // Shows the ad on the main thread. REWARD_EARNED switches the tunnel to boost through
        // onBoostRewardEarned; FINISH_SHOW with a true second value shows the success tip; an ad
        // error shows the failure tip. The emitter completes after the first step, so later steps
        // still run their effects through the inner subscription but are not emitted. Without an
        // active home page it fails at once.
        return Observable.create { emitter: ObservableEmitter<AdShowStep> ->
            val activity = ADFreeBaseApplication.app.currentActivity.get()
            if (activity is HomeBaseActivity && activity.isPageActive()) {
                val disposable = FreeAdsManager.getInstance().showAd(adPosition, true)
                    .subscribe({ result ->
                        if (result.first == AdShowStep.REWARD_EARNED) {
                            onBoostRewardEarned()
                        } else if (result.first == AdShowStep.FINISH_SHOW && result.second as Boolean) {
                            showTip(ADFreeBaseApplication.app.resources.getString(R.string.boost_vpn_connect_success_tip))
                        }
                        emitter.onNext(result.first)
                        emitter.onComplete()
                    }, { throwable: Throwable ->
                        showTip(ADFreeBaseApplication.app.resources.getString(R.string.boost_vpn_connect_failed_tip))
                        emitter.onError(throwable)
                        emitter.onComplete()
                    })
                // The inner subscription is handed to the activity's composite disposable instead
                // of being tied to this emitter.
                disposable.bind(activity.compositeDisposable)
                return@create
            }
            emitter.onError(Exception("can not find activity to show ad"))
            emitter.onComplete()
        }.subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
    }

    fun showExtendAdAsync(): Observable<AdShowStep> {
        // Same shape as showBoostAdAsync for LINK_EXTEND. A reward adds the store's extend seconds
        // to the service alive limit, but only if the snapshot still says CONNECTED at that
        // moment.
        return Observable.create { emitter: ObservableEmitter<AdShowStep> ->
            val activity = ADFreeBaseApplication.app.currentActivity.get()
            if (activity is HomeBaseActivity && activity.isPageActive()) {
                val disposable = FreeAdsManager.getInstance().showAd(AdPosition.LINK_EXTEND, true)
                    .subscribe({ result ->
                        if (result.first == AdShowStep.REWARD_EARNED) {
                            if (getVpnStatusInfo().status == VPNStatus.CONNECTED) {
                                addServiceAliveLimitAsync(CurrentVPNStoreManager.getInstance().getExtendSeconds())
                                    .subscribe({ _: Boolean -> }, { _: Throwable -> })
                            }
                        } else if (result.first == AdShowStep.FINISH_SHOW && result.second as Boolean) {
                            showTip(ADFreeBaseApplication.app.resources.getString(R.string.extend_vpn_connect_success_tip))
                        }
                        emitter.onNext(result.first)
                        emitter.onComplete()
                    }, { throwable: Throwable ->
                        showTip(ADFreeBaseApplication.app.resources.getString(R.string.extend_vpn_connect_failed_tip))
                        emitter.onError(throwable)
                        emitter.onComplete()
                    })
                disposable.bind(activity.compositeDisposable)
                return@create
            }
            emitter.onError(Exception("can not find activity to show ad"))
            emitter.onComplete()
        }.subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * && binds tighter than ||, so the result is CONNECTED, or CONNECTING with a post-connect ad
     * or network-wait subscription. Example: the service reports CONNECTED, onStateChanged sets
     * serviceCheckDisposable, and mState stays CONNECTING until the ad starts, so this already
     * returns true. CONNECTING with both null, which means still dialing, returns false.
     */
    fun isVpnConnected(): Boolean =
        mState == VPNStatus.CONNECTED || mState == VPNStatus.CONNECTING && (adsDisposable != null || serviceCheckDisposable != null)

    /**
     * Fails at once unless isVpnConnected. Otherwise it reads the link info string from the
     * service on IO and passes it through parseLinkInfoAsync. A null string, including the one
     * from an unbound service, becomes an error.
     */
    fun fetchLinkInfoAsync(): Observable<VPNLinkInfo> {
        return Observable.create { emitter: ObservableEmitter<VPNLinkInfo> ->
            if (!isVpnConnected()) {
                emitter.onError(Exception("VPN not connect"))
                emitter.onComplete()
                return@create
            }
            try {
                ServiceCallGuard.check()
                val linkInfoStr = mProxyService?.linkInfo
                if (linkInfoStr != null) {
                    parseLinkInfoAsync(linkInfoStr).subscribe(
                        { info: VPNLinkInfo ->
                            emitter.onNext(info)
                            emitter.onComplete()
                        },
                    ) { throwable: Throwable ->
                        emitter.onError(throwable)
                        emitter.onComplete()
                    }
                } else {
                    emitter.onError(Exception("Failed to parse LinkInfo: linkInfoStr=$linkInfoStr"))
                    emitter.onComplete()
                }
            } catch (e: DeadObjectException) {
                emitter.onError(e)
                emitter.onComplete()
            }
        }.subscribeOn(Schedulers.io())
            .doOnSubscribe { }
            .doOnNext { }
            .doOnError { }
    }

    fun parseLinkInfoAsync(linkInfoStr: String): Observable<VPNLinkInfo> {
        // Parses the link info string and applies side effects before emitting: it stores the
        // server country uppercased, caches the result in currentLinkInfo even when parsing gives
        // null, and posts MessageSocketConnect when the server message id counts as new against
        // the locally stored id. It emits the parsed info, or an error when parsing produced null.
        return Observable.create { emitter: ObservableEmitter<VPNLinkInfo> ->
            val info = VPNLinkInfo.parse(linkInfoStr)
            val country = info?.serverInfo?.country
            if (country != null) {
                CurrentVPNStoreManager.getInstance().setServerCountryCode(country.uppercase(Locale.getDefault()))
            }
            currentLinkInfo = info
            val serverMsg = info?.serverMessage
            if (serverMsg != null) {
                val localMessageId = MessageUtils.getLocalMessageId(ADFreeBaseApplication.app)
                if (MessageUtils.isNewMessage(serverMsg.messageId, localMessageId)) {
                    //注册消息监听
                    EventBus.getDefault().post(MessageSocketConnect(false, serverMsg.content))
                }
            }
            val linkInfo = currentLinkInfo
            if (linkInfo != null) {
                emitter.onNext(linkInfo)
                emitter.onComplete()
            } else {
                emitter.onError(Exception("Failed to parse VPNLinkInfo: linkInfoStr=$linkInfoStr"))
                emitter.onComplete()
            }
        }.subscribeOn(Schedulers.io())
            .doOnSubscribe { }
            .doOnNext { }
            .doOnError { }
    }

    @SuppressLint("CheckResult")
    fun uploadVpnAliveStatus() {
        // Reports a finished session once. It needs a non-zero StartServiceConnTime, sends a
        // performance trace with that value and both byte counts as metrics plus the stop style
        // and countries as attributes, calls the alive log API and reports a Service_Alive tip. It
        // then deletes the time and byte keys, so a second call returns early. Stop teardown calls
        // it, and so does bindProxyServiceIfRunning when no service runs.
        if (!ADFreeBaseApplication.storage.contains("StartServiceConnTime")) {
            //没有开启过vpn就直接返回了
            return
        }
        val lastTimer = ADFreeBaseApplication.storage.getLong("StartServiceConnTime", 0L)
        if (lastTimer == 0L) {
            return
        }
        val vpnActionStopStyleValue = ADFreeBaseApplication.storage.getString("KEY_VPN_STOP_STYLE", "")
        val vpnActionStopStyle = VPNActionStopStyle.fromValue(vpnActionStopStyleValue)
        val sentByte = ADFreeBaseApplication.storage.getLong("ServiceSentByte", 0L)
        val receiveByte = ADFreeBaseApplication.storage.getLong("ServiceReceiveByte", 0L)
        val userCountry = CurrentVPNStoreManager.getInstance().getUserCountry("-")
        val nodeCountry = ADFreeBaseApplication.storage.getString("net_line_connect_country_code", "")
        AppLogger.log(TAG, "ProxyService Life Manager upload Vpn Alive Status: lastTimer=$lastTimer sentByte=$sentByte receiveByte=$receiveByte userCountry=$userCountry nodeCountryCode=$nodeCountry vpnActionStopStyle=$vpnActionStopStyle")
        val vpnStatusTrace = Firebase.performance.newTrace("VPN")
        vpnStatusTrace.start()
        // Trace metrics start at zero, so incrementing a fresh trace once sets each metric to the
        // stored value.
        vpnStatusTrace.incrementMetric("Duration", lastTimer)
        vpnStatusTrace.incrementMetric("Sent", sentByte)
        vpnStatusTrace.incrementMetric("Received", receiveByte)
        vpnStatusTrace.putAttribute("Result", VPNActionStopStyle.toReportName(vpnActionStopStyle))
        if (nodeCountry != null) {
            vpnStatusTrace.putAttribute("NodeCountry", nodeCountry.uppercase(Locale.getDefault()))
        }
        if (userCountry != null) {
            vpnStatusTrace.putAttribute("UserCountry", userCountry.uppercase(Locale.getDefault()))
        }
        TraceHelper.stopTrace(vpnStatusTrace)
        uploadAliveLog()
        val eventParams = TipData()
        eventParams.put("Time", lastTimer)
        TipHelper.report(eventParams, 3, "Service_Alive")
        ADFreeBaseApplication.storage.remove("StartServiceConnTime")
        ADFreeBaseApplication.storage.remove("ServiceSentByte")
        ADFreeBaseApplication.storage.remove("ServiceReceiveByte")
    }

    /**
     * Fire-and-forget request; both the response and any error are ignored.
     */
    fun uploadAliveLog() {
        ApiManager.getInstance().getAliveLogApi().request(AliveLogApi.Request())
            .subscribe({ _: AliveLogApi.Response -> }) { _: Throwable -> }
    }

    fun uploadConnectErrorLog() {
        // Uploads the recorded log only when the stored auto_log_id JSON array contains
        // vpn_connect_error_log and no upload is already running. A missing or empty key gives an
        // empty list and returns early. The stored list is read and parsed a second time, and that
        // second result gates the upload; success or failure of the upload is written back to
        // LogRecorder.
        val type: Type = StringListType().type
        val autoLogIds = ADFreeBaseApplication.storage.getString("auto_log_id", "")
        val logIds: List<String> = if (!Strings.isNullOrEmpty(autoLogIds)) {
            val builder = GsonBuilder()
            builder.disableHtmlEscaping()
            builder.create().fromJson(autoLogIds, type)
        } else {
            emptyList()
        }
        if (!logIds.contains("vpn_connect_error_log")) {
            return
        }
        val autoLogIdsAgain = ADFreeBaseApplication.storage.getString("auto_log_id", "")
        val logIdsAgain: List<String> = if (!Strings.isNullOrEmpty(autoLogIdsAgain)) {
            val builder = GsonBuilder()
            builder.disableHtmlEscaping()
            builder.create().fromJson(autoLogIdsAgain, type)
        } else {
            emptyList()
        }
        if (logIdsAgain.contains("vpn_connect_error_log") && !LogRecorder.isUploading()) {
            LogRecorder.startUpload()
            ApiManager.getInstance().getUploadLogApi()
                .request(UploadLogApi.Request(LogRecorder.getLogPath(), "vpn_connect_error_log"))
                .doOnNext { LogRecorder.setUploadResult(true) }
                .doOnError { LogRecorder.setUploadResult(false) }
                .subscribe({ _: UploadLogApi.Response -> }, { _: Throwable -> })
        }
    }

    /**
     * update vpn config while updating vpn.
     */
    fun updateVpnService() {
        // Refetches the server config and reapplies it with the current boost flag.
        updateVpnService(mIsBoost, true)
    }

    /**
     * Only one update runs at a time. A call during an update sets isUpdateAgain, and the update
     * is replayed on the next CONNECTED transition. needPrepare true refetches the server config,
     * false reuses the cached one.
     */
    @SuppressLint("CheckResult")
    fun updateVpnService(isBoost: Boolean, needPrepare: Boolean) {
        if (isUpdating) {
            AppLogger.log(TAG, "ProxyService Life Manager updateVpnService cancel: because now is updating")
            isUpdateAgain = true
            return
        }
        isUpdating = true
        isUpdateAgain = false

        // AUTO is used as the start style when no config was ever built.
        val startVpnStyle = vpnConfig?.startStyle ?: VPNActionStartStyle.AUTO
        startVpnAsync(startVpnStyle, needPrepare)
            .observeOn(Schedulers.io())
            .subscribe(
                { config: VPNStartConfig ->
                    vpnConfig = config
                    // While CONNECTED, isUpdating stays true until onStartProxyResult reports the
                    // update. The last argument true is what distinguishes this call from the
                    // plain start in doProxyServiceStart.
                    if (mState == VPNStatus.CONNECTED) {
                        val startMsg = "ProxyService Life Manager updateVpnService start: mState=" + mState + " isBoost=" + isBoost
                        AppLogger.log(TAG, startMsg)
                        LogRecorder.record(startMsg)
                        val currentConfig = vpnConfig
                        if (currentConfig != null) {
                            ServiceCallGuard.check()
                            mProxyService?.start(
                                currentConfig.startStyle?.value,
                                currentConfig.isSmartMode,
                                currentConfig.serverConfig,
                                currentConfig.protocol,
                                currentConfig.countryCode,
                                currentConfig.extraInfo,
                                isBoost,
                                true
                            )
                        }
                    } else {
                        val failMsg = "ProxyService Life Manager updateVpnService failed: mState=" + mState + " current vpn status can not update config"
                        AppLogger.log(TAG, failMsg)
                        LogRecorder.record(failMsg)
                        isUpdating = false
                        isUpdateAgain = true
                    }
                }
            ) { throwable: Throwable ->
                AppLogger.error(TAG, "ProxyService Life Manager updateVpnService failed", throwable)
                LogRecorder.record("ProxyService Life Manager updateVpnService failed")
                // A fetch error clears both flags, so a queued update is dropped rather than
                // replayed.
                isUpdating = false
                isUpdateAgain = false
            }
    }

    fun onBoostRewardEarned() {
        // Sets boost locally, reapplies the config with boost on (reusing the cached server config
        // when one exists), and posts a snapshot so the status can turn to BOOST.
        mIsBoost = true
        updateVpnService(true, false)
        notifyVpnStatusChange("31")
    }

    @SuppressLint("CheckResult")
    fun setLogLevelAsync(logLevel: Long) {
        Observable.create { emitter: ObservableEmitter<Boolean> ->
            this.logLevel = logLevel
            try {
                ServiceCallGuard.check()
                mProxyService?.setLogLevel(logLevel)
                emitter.onNext(true)
                emitter.onComplete()
            } catch (e: InvocationTargetException) {
                emitter.onError(e)
                emitter.onComplete()
            } catch (e: DeadObjectException) {
                emitter.onError(e)
                emitter.onComplete()
            } catch (e: RuntimeException) {
                emitter.onError(e)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
                emitter.onComplete()
            }
        }
            .subscribeOn(Schedulers.io())
            .doOnError { throwable: Throwable ->
                AppLogger.error(TAG, "ProxyService Life Manager setLogLevel Error", throwable)
                LogRecorder.record("ProxyService Life Manager setLogLevel Error", throwable)
            }
            .subscribe(
                { _: Boolean -> },
            ) { _: Throwable -> }
    }

    fun addServiceAliveLimitAsync(seconds: Long): Observable<Boolean> {
        // Adds seconds to the service alive limit. While unbound the call is skipped, but the
        // Observable still emits true. Results arrive on the main thread.
        return Observable.create { emitter: ObservableEmitter<Boolean> ->
            try {
                ServiceCallGuard.check()
                mProxyService?.addServiceAliveLimitInSeconds(seconds)
                emitter.onNext(true)
                emitter.onComplete()
            } catch (e: InvocationTargetException) {
                emitter.onError(e)
                emitter.onComplete()
            } catch (e: DeadObjectException) {
                emitter.onError(e)
                emitter.onComplete()
            } catch (e: RuntimeException) {
                emitter.onError(e)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
                emitter.onComplete()
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { throwable: Throwable ->
                AppLogger.error(TAG, "ProxyService Life Manager addServiceAliveLimitInSeconds Error", throwable)
                LogRecorder.record("ProxyService Life Manager addServiceAliveLimitInSeconds Error", throwable)
            }
    }

    fun getServiceAliveLimitInSecondsAsync(): Observable<Long> {
        // Emits the service's remaining alive seconds, or 0 while unbound, on the main thread;
        // errors are logged before they reach the subscriber.
        return Observable.create { emitter: ObservableEmitter<Long> ->
            try {
                ServiceCallGuard.check()
                emitter.onNext(mProxyService?.serviceAliveLimitInSeconds ?: 0L)
                emitter.onComplete()
            } catch (e: InvocationTargetException) {
                emitter.onError(e)
                emitter.onComplete()
            } catch (e: DeadObjectException) {
                emitter.onError(e)
                emitter.onComplete()
            } catch (e: RuntimeException) {
                emitter.onError(e)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
                emitter.onComplete()
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { throwable: Throwable ->
                AppLogger.error(TAG, "ProxyService Life Manager getServiceAliveLimitInSecondsAsync Error", throwable)
                LogRecorder.record("ProxyService Life Manager getServiceAliveLimitInSecondsAsync Error", throwable)
            }
    }

    fun getServiceAliveLimit(): Long {
        // Blocking variant on the caller's thread. Any exception is recorded and 0 is returned,
        // the same value as for an unbound service.
        try {
            return mProxyService?.serviceAliveLimitInSeconds ?: 0L
        } catch (e: InvocationTargetException) {
            LogRecorder.record("e: ${e.message}")
        } catch (e: DeadObjectException) {
            LogRecorder.record("e: ${e.message}")
        } catch (e: RuntimeException) {
            LogRecorder.record("e: ${e.message}")
        } catch (e: Exception) {
            LogRecorder.record("e: ${e.message}")
        }
        return 0L
    }

    fun formatBytes(size: Long): String {
        // Picks the unit from the integer part of log base 1024 of the size, capped at TB, and
        // formats with grouping and at most one decimal. Example: 1536 gives about 1.06, so group
        // 1 and "1.5 KB"; 5 x 1024^5 gives group 5, capped to 4, so "5,120 TB" in an English
        // locale. Zero or negative gives "0 B".
        if (size <= 0L) {
            return "0 B"
        }
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        val value = size.toDouble()
        val digitGroups = (Math.log10(value) / Math.log10(1024.0)).toInt()
        // A group above 4 means 1024 TB or more; those values are still expressed in TB.
        return if (digitGroups > 4) {
            DecimalFormat("#,##0.#").format(value / Math.pow(1024.0, 4.0)) + " " + units[4]
        } else {
            DecimalFormat("#,##0.#").format(value / Math.pow(1024.0, digitGroups.toDouble())) + " " + units[digitGroups]
        }
    }

    fun showAdFailedVpnError() {
        // Posts a DealResultEvent with code -88 and the localized message, then requests an
        // ordinary stop with the APP style.
        val message = ADFreeBaseApplication.app.getString(R.string.failed_to_open_vpn_because_get_ad_failed)
        EventBus.getDefault().post(DealResultEvent(message, -88, null))
        stopVpnAsync(VPNActionStopStyle.APP).subscribe(
            { _: Boolean -> },
            { _: Throwable -> })
    }

    fun handleSdkStartCrash() {
        // Posts a DealResultEvent with code -99, then bypasses stopVpnService's state checks and
        // tears down directly.
        val message = ADFreeBaseApplication.app.getString(R.string.failed_to_open_vpn_because_sdk_start_crash)
        EventBus.getDefault().post(DealResultEvent(message, -99, null))
        stopProxyServiceSafely()
    }

    fun showNoNetworkTip() {
        // Builds the no-network alert on the main thread for an active home page only; in any
        // other case the emitted error goes to the empty subscriber.
        Observable.create { emitter: ObservableEmitter<Boolean> ->
            val activity = ADFreeBaseApplication.app.currentActivity.get()
            if (activity is HomeBaseActivity && activity.isPageActive()) {
                val builder = AlertDialog.Builder(activity)
                builder.setCancelable(false)
                builder.setTitle(activity.getString(R.string.dialog_title_tip))
                builder.setMessage(activity.getString(R.string.dialog_desc_no_net))
                builder.setNegativeButton(activity.getString(R.string.dialog_btn_got)) { dialogInterface, _ ->
                    dialogInterface?.dismiss()
                }
                val dialog = builder.create()
                activity.addDialog(dialog)
                dialog.show()
                UiUtils.openDlgIfInCorrectAc(activity, dialog)
                emitter.onNext(true)
                emitter.onComplete()
                return@create
            }
            emitter.onError(Exception("showNotSupportTip failed because have no correct activity"))
            emitter.onComplete()
        }.subscribeOn(AndroidSchedulers.mainThread())
            .subscribe({ _: Boolean -> }, { _: Throwable -> })
    }

    fun showNotSupportTip() {
        // Shows a non-cancellable tip for an unsupported country. With the recommend-pro resource
        // on, the right button opens a store link: for user country "cn" (any case) an ACTION_VIEW
        // intent is started only if some activity resolves it, otherwise IntentUtils.openStore is
        // used. With the flag off, only one dismiss button is visible.
        Observable.create { emitter: ObservableEmitter<Boolean> ->
            val activity = ADFreeBaseApplication.app.currentActivity.get()
            if (activity is HomeBaseActivity && activity.isPageActive()) {
                val dialog = Dialog(activity)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialog_common_tip)
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val title = dialog.findViewById<TextView>(R.id.title)
                val content = dialog.findViewById<TextView>(R.id.content)
                val menu1 = dialog.findViewById<TextView>(R.id.left_btn)
                val menu2 = dialog.findViewById<TextView>(R.id.right_btn)
                menu1.setTextColor(ContextCompat.getColor(ADFreeBaseApplication.app, R.color.gray_color))
                if (ADFreeBaseApplication.app.resources.getBoolean(R.bool.is_recommend_pro_version_while_not_support_country)) {
                    val userCountry = CurrentVPNStoreManager.getInstance().getUserCountry("-")
                    title.setText(R.string.dialog_title_tip)
                    if (userCountry.equals("cn", true)) {
                        content.setText(R.string.dialog_content_not_support_your_country_cn)
                        menu1.setText(R.string.dialog_btn_cancel)
                        menu2.setText(R.string.pro_link_dialog_button_accept)
                    } else {
                        content.setText(R.string.dialog_content_not_support_your_country)
                        menu1.setText(R.string.dialog_btn_cancel)
                        menu2.setText(R.string.dialog_button_goto_google_play)
                    }
                    menu1.setOnClickListener { _: View? -> dialog.dismiss() }
                    menu2.setOnClickListener { _: View? ->
                        dialog.dismiss()
                        // The user country is read again at click time instead of reusing the
                        // value from when the dialog was built.
                        if (CurrentVPNStoreManager.getInstance().getUserCountry("-").equals("cn", true)) {
                            val context: Context = ADFreeBaseApplication.app
                            val uri = Uri.parse(ADFreeBaseApplication.app.getString(R.string.STORE_LINK_PRO_FOR_NOT_SUPPORT_COUNTRY_CN))
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            // The intent is started from the application context rather than an
                            // activity, which Android accepts only with FLAG_ACTIVITY_NEW_TASK.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            if (intent.resolveActivity(context.packageManager) != null) {
                                try {
                                    context.startActivity(intent)
                                } catch (e: Exception) {
                                    LogRecorder.record("startActivity Unexpected Exception caught: $e")
                                }
                            }
                        } else {
                            IntentUtils.openStore(
                                ADFreeBaseApplication.app,
                                ADFreeBaseApplication.app.getString(R.string.STORE_LINK_PRO_FOR_NOT_SUPPORT_COUNTRY)
                            )
                        }
                    }
                } else {
                    title.setText(R.string.dialog_title_tip)
                    content.setText(R.string.dialog_content_not_support_your_country)
                    menu1.setText(R.string.dialog_btn_cancel)
                    menu2.setText(R.string.dialog_btn_got)
                    menu1.visibility = View.GONE
                    menu1.setOnClickListener { _: View? -> dialog.dismiss() }
                    menu2.setOnClickListener { _: View? -> dialog.dismiss() }
                }
                activity.addDialog(dialog)
                dialog.show()
                emitter.onNext(true)
                emitter.onComplete()
                return@create
            }
            emitter.onError(Exception("showNotSupportTip failed because have no correct activity"))
            emitter.onComplete()
        }.subscribeOn(AndroidSchedulers.mainThread())
            .subscribe({ _: Boolean -> }, { throwable: Throwable ->
                AppLogger.error(TAG, "showNotSupportTip error", throwable)
                LogRecorder.record("showNotSupportTip error", throwable)
            })
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(it: VpnEvent) {
        if (it.type == VpnEventType.ON_VPN_STATUS_CHANGED) {
            val messageVpnStatus = it as ProxyEvent
            AppLogger.log("xxxxxxxxxxxxx", "xxxxxxxxxxxxxxxxxxx messageVpnStatus=$messageVpnStatus")
            when (messageVpnStatus.status) {
                VPNStatus.CONNECTING -> {
                    // Only a new connect from STOPPED resets the extend-done flag and records
                    // manualConnect; a CONNECTING from any other prior state leaves both keys as
                    // they are.
                    if (messageVpnStatus.lastStatus == VPNStatus.STOPPED) {
                        ADFreeBaseApplication.storage.putBoolean("KEY_VPN_EXTEND_COMMON_DONE", false)
                        ADFreeBaseApplication.storage.putString("manual_disconnect_sdk", "manualConnect")
                    }
                }
                VPNStatus.CONNECTED -> {
                    // The lastStatus check makes waiters, the first-success stamp, the update
                    // replay and the connected report fire once per transition, not on refreshes
                    // such as the -2 snapshot after link info.
                    if (messageVpnStatus.lastStatus != messageVpnStatus.status) {
                        // Stores the time of the first successful connect once and never
                        // overwrites it.
                        if (ADFreeBaseApplication.storage.getLong("first_connected_succeed_tip", 0L) == 0L) {
                            ADFreeBaseApplication.storage.putLong("first_connected_succeed_tip", System.currentTimeMillis())
                        }
                        synchronized(waiterAfterConnectList) {
                            for (emitter in waiterAfterConnectList) {
                                emitter.onNext(true)
                                emitter.onComplete()
                            }
                        }
                        waiterAfterConnectList.clear()
                        // Replays an update that was deferred while the tunnel was not yet up.
                        if (isUpdateAgain) {
                            updateVpnService()
                        }
                        ApiManager.getInstance().getConnectedReportApi().request(ConnectedReportApi.Request(true))
                            .subscribe({ _: ConnectedReportApi.Response -> }, { _: Throwable -> })
                    }
                }
                VPNStatus.STOPPED -> {
                    // STOPPED clears boost and both update flags, so no deferred update is
                    // replayed. It releases stop waiters and also connect waiters, which receive
                    // true as well.
                    mIsBoost = false
                    ADFreeBaseApplication.storage.putString("manual_disconnect_sdk", "manualDisconnect")
                    isUpdating = false
                    isUpdateAgain = false
                    synchronized(waiterAfterStopList) {
                        for (emitter in waiterAfterStopList) {
                            emitter.onNext(true)
                            emitter.onComplete()
                        }
                    }
                    waiterAfterStopList.clear()
                    synchronized(waiterAfterConnectList) {
                        for (emitter in waiterAfterConnectList) {
                            emitter.onNext(true)
                            emitter.onComplete()
                        }
                    }
                    waiterAfterConnectList.clear()
                }
                VPNStatus.STOPPING -> {
                    // STOPPING releases connect waiters only; stop waiters stay parked until
                    // STOPPED.
                    mIsBoost = false
                    synchronized(waiterAfterConnectList) {
                        for (emitter in waiterAfterConnectList) {
                            emitter.onNext(true)
                            emitter.onComplete()
                        }
                    }
                    waiterAfterConnectList.clear()
                }
                else -> {}
            }
        } else if (it.type == VpnEventType.ON_VPN_PROXY_DEAL_FAILED) {
            val dealFailed = it as DealResultEvent
            // Codes 100, 101 and 102 are ignored; every other code, listed or not, triggers
            // uploadConnectErrorLog.
            when (dealFailed.code) {
                100, 101, 102 -> {}
                107 -> uploadConnectErrorLog()
                108 -> uploadConnectErrorLog()
                103, 104, 105, 106 -> uploadConnectErrorLog()
                -151 -> uploadConnectErrorLog()
                110 -> uploadConnectErrorLog()
                109 -> uploadConnectErrorLog()
                111 -> uploadConnectErrorLog()
                112 -> uploadConnectErrorLog()
                113 -> uploadConnectErrorLog()
                else -> uploadConnectErrorLog()
            }
        } else if (it.type == VpnEventType.ON_AD_SHOW_OR_HIDE) {
            val adShowOrHide = it as MessageAdShowOrHide
            if (adShowOrHide.adShowType == MessageAdShowOrHide.AdShowType.SHOW) {
                // The map counts ads currently on screen by unit id.
                adShowMap[adShowOrHide.adShowData.adUnitId] = adShowOrHide.adShowData
            } else {
                adShowMap.remove(adShowOrHide.adShowData.adUnitId)
            }
            Observable.create { emitter: ObservableEmitter<Boolean> ->
                try {
                    ServiceCallGuard.check()
                    // The count reaches the service on an IO thread. While unbound it is only kept
                    // in adShowMap, and the next ad event sends the then-current size.
                    mProxyService?.setADShowingNumber(adShowMap.size)
                    emitter.onNext(true)
                    emitter.onComplete()
                } catch (e: RemoteException) {
                    emitter.onError(e)
                    emitter.onComplete()
                }
            }.subscribeOn(Schedulers.io()).subscribe({ _: Boolean -> }, { _: Throwable -> })
        } else if (it.type == VpnEventType.ON_VPN_CONFIG_LINE_CHANGED) {
            val lineChanged = it as MessageVPNConfigLineChanged
            // Only a connected or connecting tunnel gets the new line; the snapshot is reposted
            // either way so the new selection shows.
            if (getVpnStatusInfo().status == VPNStatus.CONNECTED || getVpnStatusInfo().status == VPNStatus.CONNECTING) {
                if (lineChanged.showToast) {
                    val format = ADFreeBaseApplication.app.getString(R.string.toast_loc_country_chg)
                    // A "00" message is shown with the auto-node text instead of a country name.
                    val tip = if (it.message == "00") {
                        String.format(format, ADFreeBaseApplication.app.getString(R.string.main_node_auto_offline))
                    } else {
                        String.format(format, FlagResolver.countryName(ADFreeBaseApplication.app, it.message))
                    }
                    showTipAsync(tip, 3000, true)
                }
                updateVpnService()
            }
            notifyVpnStatusChange("23")
        } else if (it.type == VpnEventType.ON_VPN_CONFIG_STREAM_MODE_CHANGED) {
            if ((it as MessageVPNConfigStreamModeChanged).showToast) {
                if (CurrentVPNStoreManager.getInstance().isGlobalMode()) {
                    showTipAsync(ADFreeBaseApplication.app.getString(R.string.toast_loc_global), 3000, true)
                } else {
                    showTipAsync(ADFreeBaseApplication.app.getString(R.string.toast_loc_smart), 3000, true)
                }
            }
            // As with a line change, the mode switch is applied to the service only while
            // connected or connecting.
            if (getVpnStatusInfo().status == VPNStatus.CONNECTED || getVpnStatusInfo().status == VPNStatus.CONNECTING) {
                updateVpnService()
            }
            notifyVpnStatusChange("25")
        } else if (it.type == VpnEventType.ON_APP_INIT_SUCCESS) {
            // Rebuilds the snapshot now that country and mode data can be read from the store.
            notifyVpnStatusChange("325")
        }
    }

    fun isBoostStatus(): Boolean = mIsBoost

    /**
     * Posts to the main thread and accepts any active BaseSwipeBackActivity, unlike showTip, which
     * runs on the calling thread and requires a HomeBaseActivity.
     */
    fun showTipAsync(message: String?, duration: Int?, highlight: Boolean) {
        Observable.create { emitter: ObservableEmitter<Boolean> ->
            val activity = ADFreeBaseApplication.app.currentActivity.get()
            if (activity is BaseSwipeBackActivity && activity.isPageActive()) {
                activity.showTopTip(message, duration, highlight)
            }
            emitter.onNext(true)
            emitter.onComplete()
        }.subscribeOn(AndroidSchedulers.mainThread())
            .subscribe({ _: Boolean -> }, { _: Throwable -> })
    }

    /**
     * Touches views directly, so it is meant to be called on the main thread; with no active home
     * page it does nothing.
     */
    fun showTip(message: String?, duration: Int? = null, highlight: Boolean = false) {
        val activity = ADFreeBaseApplication.app.currentActivity.get()
        if (activity is HomeBaseActivity && activity.isPageActive()) {
            activity.showTopTip(message, duration, highlight)
        }
    }

    /**
     * Binder stub the proxy service calls back into. Being inner, it reads and writes the
     * manager's mState, disposables and update flags directly.
     */
    inner class ProxyServiceCallback : IProxyServiceCallback.Stub() {
        /**
         * Binder callbacks arrive on binder threads. Link info from a succeeded deal is parsed
         * only for its side effects, such as the server country and the message check; the parsed
         * result and any error are discarded.
         */
        override fun onDealSucceed(status: String, jsonStr: String) {
            AppLogger.log("ProxyServiceManager", "ProxyService Life Manager ServiceCallback onDealSucceed: status=$status jsonStr=$jsonStr")
            when (status) {
               "connect", "disconnect" -> {
               }
            }
            parseLinkInfoAsync(jsonStr)
                .subscribe({ ignoreConnectResult(it) }, { ignoreDealError(it) })
        }

        private fun ignoreConnectResult(it: VPNLinkInfo) {}

        private fun ignoreDealError(it: Throwable) {}

        override fun onDealFailed(status: String, jsonStr: String) {
            AppLogger.log("ProxyServiceManager", "ProxyService Life Manager ServiceCallback onDealFailed: status=$status jsonStr=$jsonStr")
            when (status) {
                "connect","in-connection", "disconnect" -> {
                }
            }
            val vpnErrorInfo = ProxyErrorInfo.fromJson(jsonStr)
            // When the error JSON cannot be parsed, the code defaults to -1 and the event carries
            // null info.
            val code = vpnErrorInfo?.code ?: -1
            EventBus.getDefault().post(DealResultEvent(status, code, vpnErrorInfo))
        }

        override fun onStateChanged(newState: Int, isNotSupportCountry: Boolean) {
            // Maps the service state onto local transitions. STOPPED is handled 500 ms later on
            // the main looper. CONNECTING and STOPPING drop the ad and network-wait subscriptions
            // and change mState only on a real change. CONNECTED does not set mState itself; it
            // starts a 5 s wait for the VPN network, and the LINK_AFTER ad flow sets CONNECTED
            // after it. An unknown code is treated as STOPPED.
            val vpnStatus = VPNStatus.fromCode(newState) ?: VPNStatus.STOPPED
            val oldVpnStatus = this@ProxyServiceManager.mState
            val log = "ProxyService Life Manager onStateChanged newState=$vpnStatus oldState=$oldVpnStatus isNotSupportCountry=$isNotSupportCountry"
            AppLogger.log("ProxyServiceManager", log)
            LogRecorder.record(log)
            when (vpnStatus) {
                VPNStatus.STOPPED -> postDelayed({ onStoppedReset(vpnStatus) }, 500)
                VPNStatus.CONNECTING -> {
                    // A late CONNECTING after a stop request is ignored, so it cannot undo
                    // STOPPING.
                    if (oldVpnStatus == VPNStatus.STOPPING) return
                    if (oldVpnStatus != vpnStatus) {
                        serviceCheckDisposable?.dispose()
                        serviceCheckDisposable = null
                        adsDisposable?.dispose()
                        adsDisposable = null
                        notifyStatusChange("13", vpnStatus)
                    }
                }
                VPNStatus.CONNECTED -> {
                    // The service finished connecting after a stop was already requested, so stop
                    // is sent again 100 ms later.
                    if (oldVpnStatus == VPNStatus.STOPPING) {
                        postDelayed({ stopProxyService() }, 100)
                    } else if (oldVpnStatus != VPNStatus.CONNECTED) {
                        // For an unsupported country the manager moves to STOPPING, posts the
                        // country failure event and shows the not-supported tip.
                        if (isNotSupportCountry) {
                            notifyStatusChange("14", VPNStatus.STOPPING)
                            AppLogger.log("ProxyServiceManager", "ProxyService Life Manager the vpn will stop because country is not support")
                            LogRecorder.record("ProxyService Life Manager the vpn will stop because country is not support")
                            EventBus.getDefault().post(VpnEvent(VpnEventType.ON_VPN_PROXY_DEAL_FAILED_BECAUSE_COUNTRY_NOT_SUPPORT, ""))
                            showNotSupportTip()
                        } else {
                            AppLogger.log("ProxyServiceManager", "ProxyService Life Manager vpn have connect success and waitVPNConnectedAsync")
                            LogRecorder.record("ProxyService Life Manager vpn have connect success and waitVPNConnectedAsync")
                            // Success and failure of the 5 s wait both lead to showLinkAfterAd, so
                            // a slow network only delays the ad flow.
                            serviceCheckDisposable = NetworkListenerHelper.getInstance().waitVPNConnectedAsync(5000L).subscribeOn(AndroidSchedulers.mainThread())
                               .subscribe({ onWaitConnectSuccess(it) }, { onWaitConnectFailed(it) })
                            notifyVpnStatusChange("15")
                        }
                    }
                }
                VPNStatus.STOPPING -> {
                    if (oldVpnStatus != vpnStatus) {
                        serviceCheckDisposable?.dispose()
                        serviceCheckDisposable = null
                        adsDisposable?.dispose()
                        adsDisposable = null
                        notifyStatusChange("16", vpnStatus)
                    }
                }
                else -> {}
            }
        }

        private fun onWaitConnectSuccess(it: Boolean) {
            val log = "ProxyService Life Manager wait vpn connect Success"
            AppLogger.log("ProxyServiceManager", log)
            LogRecorder.record(log)
            showLinkAfterAd()
        }

        private fun onWaitConnectFailed(it: Throwable) {
            val log = "ProxyService Life Manager wait vpn connect Failed"
            AppLogger.error("ProxyServiceManager", log, it)
            LogRecorder.record(log, it)
            showLinkAfterAd()
        }

        /**
         * A success marks the service started. For an update, success reparses link info and
         * reposts the snapshot, releases isUpdating and replays a queued update, while failure
         * only releases isUpdating. A failed first start is handled like a crash: a -99 event and
         * direct teardown, plus a Tip_Error_Reboot report when the message contains "Tun start
         * failed" in any case.
         */
        override fun onStartProxyResult(isUpdate: Boolean, isSucceed: Boolean, linkInfo: String, errorMsg: String?) {
            val log = "ProxyService Life Manager ServiceCallback onStartProxyResult: update=$isUpdate Result=$isSucceed LinkInfo=$linkInfo errorMsg=$errorMsg"
            AppLogger.log("ProxyServiceManager", log)
            LogRecorder.record(log)
            if (isSucceed) getVpnStatusInfo().serviceState.isStarted = true
            if (isUpdate) {
                if (isSucceed) {
                    parseLinkInfoAsync(linkInfo)
                        .subscribe({ onProxyConnectDone(it) }, { ignoreStartError(it) })
                    this@ProxyServiceManager.isUpdating = false
                    if (this@ProxyServiceManager.isUpdateAgain) updateVpnService()
                } else {
                    this@ProxyServiceManager.isUpdating = false
                }
            } else if (!isSucceed) {
                handleSdkStartCrash()
                if (errorMsg?.contains("Tun start failed", true) == true)
                    TipHelper.report(TipData(), 3, "Tip_Error_Reboot")
            }
        }

        private fun ignoreStartError(it: Throwable) {}

        private fun onProxyConnectDone(result: VPNLinkInfo) {
            notifyVpnStatusChange("22")
        }

        override fun onVPNTrafficUpdated(upload: Long, download: Long) {
            // Carries both the raw counters and formatted strings; for example, 1536 uploaded
            // bytes arrive as "1.5 KB".
            EventBus.getDefault().post(TrafficEvent(formatBytes(upload), formatBytes(download), upload, download))
        }

        override fun onVPNTimerLeftChanged(timerLeft: Long) {
            EventBus.getDefault().post(TimerLeftEvent(timerLeft))
        }

        /**
         * Runs 500 ms after the service reports STOPPED. If mState is not yet STOPPED, it cancels
         * the subscriptions and runs the full teardown; if a teardown already set STOPPED, nothing
         * is repeated.
         */
        private fun onStoppedReset(vpnStatus: VPNStatus) {
            if (this@ProxyServiceManager.mState != vpnStatus) {
                serviceCheckDisposable?.dispose()
                serviceCheckDisposable = null
                adsDisposable?.dispose()
                adsDisposable = null
                stopProxyServiceSafely()
            }
        }

        /**
         * RemoteException is swallowed. When mProxyService is null, only
         * VpnSessionHelper.onManualStop runs.
         */
        private fun stopProxyService() {
            try {
                VpnSessionHelper.onManualStop()
                mProxyService?.stop(VPNActionStopStyle.BUTTON.value)
            } catch (ignore: RemoteException) {
            }
        }

        private fun showLinkAfterAd() {
            val log = "ProxyService Life Manager showLinkAfterAD"
            AppLogger.log("ProxyServiceManager", log)
            LogRecorder.record(log)
            // The second argument false is passed to showAd unchanged. Storing the subscription in
            // adsDisposable keeps isVpnConnected true while mState is still CONNECTING, and the ad
            // steps decide when CONNECTED is set.
            adsDisposable = FreeAdsManager.getInstance()
                .showAd(AdPosition.LINK_AFTER, false)
                .subscribe(
                    { onLinkAfterAdStep(it) },
                    { onLinkAfterAdFailed(it) }
                )
            notifyVpnStatusChange("21")
        }

        private fun onLinkAfterAdFailed(it: Throwable) {
            val log = "ProxyService Life Manager AdsShowTypes.LINK_AFTER show Failed"
            AppLogger.log("ProxyServiceManager", log)
            LogRecorder.record(log)
            // A failed ad still finishes the connect: CONNECTED is set if needed, and the node
            // check follows 500 ms later.
            if (this@ProxyServiceManager.mState == VPNStatus.CONNECTING) {
                notifyStatusChange("18", VPNStatus.CONNECTED)
            }
            postDelayed({ onLinkAfterAdFailedFinished() }, 500)
        }

        private fun onLinkAfterAdFailedFinished() {
            val log = "ProxyService Life Manager AdsShowTypes.LINK_AFTER show success and start checkAutoSelectLineNode"
            AppLogger.log("ProxyServiceManager", log)
            LogRecorder.record(log)
            checkAutoSelectLineNode()
        }

        private fun onLinkAfterAdStep(it: Pair<AdShowStep, Any?>) {
            // START_SHOW moves CONNECTING to CONNECTED as soon as the ad appears, and FINISH_SHOW
            // schedules the node check 500 ms later; other steps are ignored.
            if (it.first == AdShowStep.START_SHOW) {
                val log = "ProxyService Life Manager AdsShowTypes.LINK_AFTER show start"
                AppLogger.log("ProxyServiceManager", log)
                LogRecorder.record(log)
                if (this@ProxyServiceManager.mState == VPNStatus.CONNECTING) {
                    notifyStatusChange("17", VPNStatus.CONNECTED)
                }
            }
            else if (it.first == AdShowStep.FINISH_SHOW) {
                postDelayed({ onLinkAfterAdFinished() }, 500)
            }
        }

        private fun onLinkAfterAdFinished() {
            val log = "ProxyService Life Manager AdsShowTypes.LINK_AFTER show success and start checkAutoSelectLineNode"
            AppLogger.log("ProxyServiceManager", log)
            LogRecorder.record(log)
            checkAutoSelectLineNode()
        }

        private fun checkAutoSelectLineNode() {
            // Acts only while CONNECTED. In auto-select mode ("00"), when the last-connect country
            // equals the user's country, it offers a node change: later runs the post-connect ads,
            // now posts a same-country reconnect event without them. Example: stored "us" and user
            // "US" match ignoring case, so the dialog shows. A mismatch or a manual selection goes
            // straight to the post-connect ads.
            val isAutoSelectMode = CurrentVPNStoreManager.getInstance().getSelectedCountryCode() == "00"
            if (this@ProxyServiceManager.mState == VPNStatus.CONNECTED) {
                if (isAutoSelectMode) {
                    val selectLineCountryCode = ADFreeBaseApplication.storage.getString("net_line_connect_country_code", "")
                    val userCurrentCountryCode = CurrentVPNStoreManager.getInstance().getUserCountry("")
                    val log = "ProxyService Life Manager checkAutoSelectLineNode start: selectLineCountryCode=$selectLineCountryCode userCurrentCountryCode=$userCurrentCountryCode"
                    AppLogger.log("ProxyServiceManager", log)
                    LogRecorder.record(log)
                    // If either country code is null or empty, the dialog is skipped and
                    // post-connect ads run.
                    if (!Strings.isNullOrEmpty(selectLineCountryCode) && !Strings.isNullOrEmpty(userCurrentCountryCode)) {
                        val isSameCountry = selectLineCountryCode.equals(userCurrentCountryCode, true)
                        if (isSameCountry) {
                            val activity = ADFreeBaseApplication.app.currentActivity.get()
                            if (activity != null && activity is HomeBaseActivity &&
                                    (activity.isPageActive())) {
                                val dialog = Dialog(activity)
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                                dialog.setContentView(R.layout.dialog_common_tip)
                                dialog.setCancelable(false)
                                dialog.setCanceledOnTouchOutside(false)
                                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                                val tvTitle = dialog.findViewById<TextView>(R.id.title)
                                val tvContent = dialog.findViewById<TextView>(R.id.content)
                                val tvLeft = dialog.findViewById<TextView>(R.id.left_btn)
                                val tvRight = dialog.findViewById<TextView>(R.id.right_btn)

                                tvTitle.setText(R.string.dialog_title_tip)
                                tvContent.setText(R.string.dialog_content_change_other_node)
                                tvLeft.setText(R.string.dialog_button_change_node_later)
                                tvRight.setText(R.string.dialog_button_change_node_now)

                                tvLeft.setOnClickListener {
                                    dialog.dismiss()
                                    showPostConnectAds()
                                }

                                tvRight.setOnClickListener {
                                    dialog.dismiss()
                                    EventBus.getDefault().post(VpnEvent(VpnEventType.ON_VPN_RECONNECT_BECAUSE_SAME_COUNTRY, ""))
                                }
                                activity.addDialog(dialog)
                                dialog.show()
                            } else {
                                AppLogger.log("ProxyServiceManager", "ProxyService Life Manager checkAutoSelectLineNode failed: no activity to show dialog")
                                LogRecorder.record("ProxyService Life Manager checkAutoSelectLineNode failed: no activity to show dialog")
                            }
                        } else {
                            AppLogger.log("ProxyServiceManager", "ProxyService Life Manager checkAutoSelectLineNode success: country is not same")
                            LogRecorder.record("ProxyService Life Manager checkAutoSelectLineNode success: country is not same")
                            showPostConnectAds()
                        }
                    } else {
                        AppLogger.log("ProxyServiceManager", "ProxyService Life Manager checkAutoSelectLineNode success: country is null")
                        LogRecorder.record("ProxyService Life Manager checkAutoSelectLineNode success: country is null")
                        showPostConnectAds()
                    }
                } else {
                    val log = "ProxyService Life Manager checkAutoSelectLineNode success: not auto select line mode"
                    AppLogger.log("ProxyServiceManager", log)
                    LogRecorder.record(log)
                    showPostConnectAds()
                }
            } else {
                val log = "ProxyService Life Manager checkAutoSelectLineNode success: vpn status $mState not correct"
                AppLogger.log("ProxyServiceManager", log)
                LogRecorder.record(log)
            }
        }

        private fun showPostConnectAds() {
            // The boost prompt needs both build support and an enabled LINK_BOOST position. The
            // extend check is gated separately, so both prompts can appear after one connect.
            if (ADFreeBaseApplication.app.resources.getBoolean(R.bool.is_support_boost) &&
                FreeAdsManager.getInstance().getAdsConfig()
                    .getPositionConfig().isEnabled(AdPosition.LINK_BOOST)) {
                boostVpnConnect(AdPosition.LINK_BOOST)
            }

            if (ADFreeBaseApplication.app.resources.getBoolean(R.bool.is_support_extend_dialog)) {
                delayCheckConnectStatus()
            }
        }
    }

    /** Type token for a list of strings. */
    class StringListType : TypeToken<List<String>>()

    companion object {
        private const val TAG = "ProxyServiceManager"

        private var instance: ProxyServiceManager? = null

        /**
         * Splits the seconds into hours, minutes and seconds, clamping hours at 99 so the field
         * stays two digits while minutes and seconds stay exact. Example: 3725 gives 01:02:05;
         * 400000 gives 111 h, clamped to 99:06:40. Zero or negative gives 00:00:00.
         */
        fun formatTime(seconds: Long): String {
            if (seconds <= 0L) {
                return "00:00:00"
            }
            val hours = seconds / 3600
            val minutes = seconds % 3600 / 60
            val secs = seconds % 60
            return String.format("%02d:%02d:%02d", if (hours > 99L) 99L else hours, minutes, secs)
        }

        /**
         * Synchronized on the companion object, so creation through this entry point is
         * serialized. The !! relies on getOrCreateInstance returning the instance it has just
         * assigned.
         */
        @Synchronized
        fun getInstance(): ProxyServiceManager {
            return getOrCreateInstance()!!
        }

        /**
         * Creates the singleton lazily; constructing it also registers it with EventBus.
         */
        fun getOrCreateInstance(): ProxyServiceManager? {
            if (instance == null) {
                instance = ProxyServiceManager()
            }
            return instance
        }
    }
}
