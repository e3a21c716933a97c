/*
 * Sets the static app reference on create and tracks the current activity and the number of
 * started activities. It runs the app init: initApp asks the app config use case for the backend
 * config. On success it sets initSuccess, emits true on a replaying subject and posts
 * ON_APP_INIT_SUCCESS on EventBus. When the started count falls to zero it posts
 * ON_APP_ENTER_BACKGROUND. storage reaches the lazy preferences wrapper through app, so nothing
 * may read it before onCreate has run.
 */
package com.valtavo.logic.core.application

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.VpnService
import android.os.Bundle
import app.core.base.common.util.AppLogger
import app.core.base.common.util.LogRecorder
import app.vpn.model.event.VpnEvent
import app.vpn.model.event.VpnEventType
import core.proxy.PresentManager
import core.proxy.usecase.AppConfigUseCase
import core.stat.LaunchTimer
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import org.greenrobot.eventbus.EventBus
import java.lang.ref.WeakReference

/**
 * The process-wide Application: keeps the current activity, the key-value storage and the app
 * init (the app config from the backend).
 */
open class ADFreeBaseApplication : Application() {

    /** The activity most recently created, started or resumed. */
    var currentActivity: WeakReference<Activity?> = WeakReference(null)

    @Volatile
    private var initSuccess = false
    /**
     * A BehaviorSubject replays its latest value, so a subscriber that arrives after init
     * succeeded still gets true; before success, or after a failure, it gets nothing.
     */
    private val vpnConfigSubject: BehaviorSubject<Boolean> = BehaviorSubject.create()
    private var initDisposable: Disposable? = null
    /**
     * Number of activities between onStart and onStop; 0 means no activity of the app is visible.
     */
    private var startedActivities = 0

    private val appStorage: Storage by lazy {
        Storage(getSharedPreferences("app_storage", Context.MODE_PRIVATE))
    }

    /** Emits true once the app init succeeded (at once to a later subscriber). */
    val vpnConfig: Observable<Boolean>
        get() = vpnConfigSubject

    override fun onCreate() {
        super.onCreate()
        // Set before anything else, because storage, NotificationBuilder and FreeAdsManager all
        // read app statically.
        app = this
        LaunchTimer.start()
        registerActivityLifecycleCallbacks(ActivityTracker())
        initApp()
    }

    fun isInitSuccess(): Boolean = initSuccess

    fun appInfo(): AppInfo = AppInfo(this)

    /** True when the user already allowed this app's VPN. */
    fun isVpnEnabled(): Boolean = VpnService.prepare(this) == null

    /**
     * The messaging runtime starts with the app: emits true once the app init succeeded.
     */
    fun startFirebaseMessaging(): Observable<Boolean> = vpnConfig.take(1)

    /**
     * Loads the app config from the backend (the use case stores it); on success marks the app
     * initialised, emits [vpnConfig] and posts ON_APP_INIT_SUCCESS. On failure the app stays not
     * initialised and this may be called again.
     */
    fun initApp() {
        // A retry disposes the pending request first, so only the latest attempt can report
        // success or failure.
        initDisposable?.dispose()
        initDisposable = PresentManager.get().jobAppConfig().executeAsync(AppConfigUseCase.Request(false))
            .subscribe({ onInitSuccess() }, { onInitFailed(it) })
    }

    private fun onInitSuccess() {
        initSuccess = true
        LogRecorder.record("app init success")
        // A later successful initApp emits true again; startFirebaseMessaging takes only the first
        // emission and then completes.
        vpnConfigSubject.onNext(true)
        EventBus.getDefault().post(VpnEvent(VpnEventType.ON_APP_INIT_SUCCESS, ""))
    }

    private fun onInitFailed(t: Throwable) {
        AppLogger.error(TAG, "app init failed", t)
        LogRecorder.record("app init failed", t)
    }

    private inner class ActivityTracker : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            currentActivity = WeakReference(activity)
        }

        override fun onActivityStarted(activity: Activity) {
            startedActivities++
            currentActivity = WeakReference(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            currentActivity = WeakReference(activity)
        }

        override fun onActivityPaused(activity: Activity) {}

        /**
         * When the user moves between activities, the new one starts before the old one stops, so
         * the count reaches 0 only when the last visible activity stops; e.g. 1, 2, 1 keeps the
         * app in the foreground.
         */
        override fun onActivityStopped(activity: Activity) {
            startedActivities--
            if (startedActivities == 0) {
                EventBus.getDefault().post(VpnEvent(VpnEventType.ON_APP_ENTER_BACKGROUND, ""))
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
            // Clears the reference only when the destroyed activity is still the current one, so
            // destroying an older activity does not forget a newer one.
            if (currentActivity.get() === activity) {
                currentActivity = WeakReference(null)
            }
        }
    }

    companion object {
        private const val TAG = "ADFreeBaseApplication"

        lateinit var app: ADFreeBaseApplication

        /** The key-value storage of the running app. */
        @JvmStatic
        val storage: Storage
            get() = app.appStorage
    }
}
