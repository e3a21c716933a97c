/*
 * Shows a full-screen progress dialog, from 0 to 100, while the VPN connects. show() registers for
 * EventBus events, starts a spinner and starts a Timer whose ticks post message 1 to a main-looper
 * handler. Each tick reads the status from ProxyServiceManager, moves progress and refreshes the
 * views, and it dismisses the dialog once progress reaches 100. VpnEvent events jump progress
 * ahead or mark a failure, which shows the error layout with a reconnect button. dismiss() undoes
 * what show() set up by unregistering, cancelling the timer and stopping the spinner.
 */
package app.ui.flags.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.TextView
import com.norroro.shield.wifi.R
import com.valtavo.logic.core.bean.VPNActionStartStyle
import com.valtavo.logic.core.bean.VPNActionStopStyle
import com.valtavo.logic.core.bean.VPNStatus
import app.vpn.proxy.ProxyServiceManager
import app.vpn.model.event.ProxyEvent
import app.vpn.model.event.VpnEvent
import app.vpn.model.event.VpnEventType
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Timer
import java.util.TimerTask

class VpnConnectingDialog(context: Context) : Dialog(context), View.OnClickListener {
    /**
     * Once true, ticks leave progress alone, the error layout shows and the dialog becomes
     * cancelable; only the reconnect button clears it.
     */
    private var failed = false
    /**
     * May pass 100 in the CONNECTED branch, but updateViews clamps the shown text.
     */
    private var progress = 0
    private var progressTimer: Timer? = null

    // Advances the displayed progress according to the current VPN status on every timer tick.
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // The timer sends no other message code.
            if (msg.what == 1) {
                if (failed) return
                // Past 90 the tick slows from 33 ms to 500 ms; startTimer then sets tickInterval
                // to 500, so this switch happens once per attempt (reconnect goes back to 33 ms).
                if (progress > 90 && tickInterval == 33L) {
                    startTimer(500)
                }
                val vpnStatusInfo = ProxyServiceManager.getInstance().getVpnStatusInfo()
                // The service has not started yet, so progress creeps up but stops at 30.
                if (vpnStatusInfo.status == VPNStatus.CONNECTING && !vpnStatusInfo.serviceState.isStarted) {
                    if (progress < 30) {
                        progress++
                    }
                } else {
                    // The service has started, so progress jumps to 30 and then creeps up,
                    // stopping at 99 so that only CONNECTED reaches 100.
                    if (vpnStatusInfo.status == VPNStatus.CONNECTING && vpnStatusInfo.serviceState.isStarted) {
                        if (progress < 30) {
                            progress = 30
                        } else if (progress < 99) {
                            progress++
                        }
                    } else {
                        // Other statuses leave progress unchanged on this tick.
                        if (vpnStatusInfo.status == VPNStatus.CONNECTED) {
                            if (progress < 100) {
                                progress = 100
                            } else {
                                progress++
                            }
                        }
                    }
                }
                updateViews()
                if (progress >= 100) {
                    safeDismiss()
                }
            }
        }
    }

    /**
     * Period of the running timer; the handler compares it with 33 to decide whether to slow down.
     */
    private var tickInterval: Long = 0
    /**
     * Set once in init; every read uses safe calls.
     */
    private var views: ChildViews? = null

    init {
        // Requested before setContentView, as the window requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_vpn_connecting_shield)
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        val viewGroup = findViewById<ViewGroup>(R.id.vpn_connecting_content_layout)
        val percentIcon: View = viewGroup.findViewById(R.id.iv_vpn_connecting_percent)
        val progressText: TextView = viewGroup.findViewById(R.id.tv_vpn_connecting_progress)
        val tipsLayout: View = viewGroup.findViewById(R.id.layout_vpn_connecting_tips)
        val errorLayout: View = viewGroup.findViewById(R.id.layout_connect_error)
        val reconnectButton: View = viewGroup.findViewById(R.id.layout_button_reconnect)

        this.views = ChildViews(percentIcon, progressText, tipsLayout, errorLayout, reconnectButton)

        // The dialog is the listener; onClick filters by view id.
        this.views?.layout_button_reconnect?.setOnClickListener(this)

        // Transparent background, and the layout fills the screen.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Matches the startTimer(33) in show(), so the slow-down check treats the first stage as
        // the fast one.
        tickInterval = 33L
    }

    override fun dismiss() {
        super.dismiss()
        EventBus.getDefault().unregister(this)
        cancelTimer()
        stopSpinner()
    }

    /**
     * Used when progress reaches 100 and on failures that close the dialog.
     */
    fun safeDismiss() {
        if (isShowing) {
            // The dialog context must be a ContextWrapper for this cast. Dismissing is skipped
            // while the host activity is finishing or destroyed, but the event subscription and
            // the tick timer are released then too; isDestroyed needs API 17, so older devices
            // check isFinishing only.
            val baseContext = (context as ContextWrapper).baseContext
            if (baseContext is Activity) {
                if (Build.VERSION.SDK_INT >= 17) {
                    if (!baseContext.isFinishing && !baseContext.isDestroyed) {
                        dismiss()
                    } else {
                        EventBus.getDefault().unregister(this)
                        cancelTimer()
                    }
                } else if (!baseContext.isFinishing) {
                    dismiss()
                }
            } else {
                dismiss()
            }
        }
    }

    /**
     * Resets the dialog to its connecting state and restarts fast ticks. It then stops the VPN and
     * connects again only once the stop succeeds. Errors from either step are ignored, so the
     * dialog stays on its connecting view.
     */
    override fun onClick(view: View?) {
        if (view?.id == R.id.layout_button_reconnect) {
            progress = 0
            failed = false
            updateViews()
            startTimer(33)
            ProxyServiceManager.getInstance().stopVpnAsync(VPNActionStopStyle.BUTTON)
                .subscribe(::onStopSucceeded, ::onStopError)
        }
    }

    /**
     * The Boolean result is not checked; any successful stop starts the connect.
     */
    private fun onStopSucceeded(result: Boolean) {
        ProxyServiceManager.getInstance().connectVpnAsync(VPNActionStartStyle.BUTTON)
            .subscribe(
                ::onStartSuccess,
                ::onStartError
            )
    }

    private fun onStopError(error: Throwable) {
        // Ignored.
    }

    /**
     * Delivered on the main thread, like the tick handler, so the two never touch progress at the
     * same time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(it: VpnEvent) {
        when (it.type) {
            VpnEventType.ON_VPN_STATUS_CHANGED -> {
                // Assumes every status-changed event is a ProxyEvent.
                val proxyEvent = it as ProxyEvent
                if (proxyEvent.status == VPNStatus.CONNECTING && proxyEvent.serviceState.isStarted) {
                    val logic = proxyEvent.statusForLogic
                    // A ready statusForLogic leaves progress untouched. These branches only set
                    // progress, and the next tick shows the new value and dismisses the dialog at
                    // 100.
                    if (logic != null && logic.isReady) {
                        return
                    }
                    if (progress < 30) {
                        progress = 30
                    }
                    return
                } else if (proxyEvent.status == VPNStatus.CONNECTED) {
                    if (progress < 100) {
                        progress = 100
                    }
                    return
                } else if (proxyEvent.status == VPNStatus.STOPPING || proxyEvent.status == VPNStatus.STOPPED) {
                    return
                }
            }

            // Shows the error but stays open so the user can reconnect; the no-internet case below
            // works the same way.
            VpnEventType.ON_VPN_PROXY_DEAL_FAILED_BECAUSE_AD -> {
                failed = true
                updateViews()
            }

            // Unlike an ad failure, this failure closes the dialog right after marking it.
            VpnEventType.ON_VPN_PROXY_DEAL_FAILED_BECAUSE_COUNTRY_NOT_SUPPORT -> {
                failed = true
                updateViews()
                if (isShowing) {
                   safeDismiss()
                }
            }

            VpnEventType.ON_VPN_PROXY_DEAL_FAILED_BECAUSE_NO_INTERNET -> {
                failed = true
                updateViews()
            }

            VpnEventType.ON_VPN_PROXY_DEAL_FAILED -> {
                failed = true
                updateViews()
                if (isShowing) {
                    safeDismiss()
                }
            }

            // Going to the background counts as a failure and also raises the ad-failure error in
            // ProxyServiceManager.
            VpnEventType.ON_APP_ENTER_BACKGROUND -> {
                failed = true
                updateViews()
                ProxyServiceManager.getInstance().showAdFailedVpnError()
            }

            else -> {
            }
        }
    }

    private fun onStartSuccess(result: Boolean) {
        // Ignored.
    }

    private fun onStartError(error: Throwable) {
        // Ignored.
    }

    /**
     * super.show() runs first so isShowing is true by the time ticks and events arrive. The
     * timer's zero delay makes the first tick immediate.
     */
    override fun show() {
        super.show()
        updateViews()
        startSpinner()
        EventBus.getDefault().register(this)
        startTimer(33)
    }

    /**
     * Called on every tick. Cancelability follows the failure flag, so back only closes the dialog
     * after a failure. Shown text is clamped, so a progress of 101 reads "100".
     */
    private fun updateViews() {
        if (failed) {
            views?.layout_connecting_tips?.visibility = View.GONE
            views?.layout_connect_error?.visibility = View.VISIBLE
            stopSpinner()
            setCancelable(true)
        } else {
            views?.layout_connecting_tips?.visibility = View.VISIBLE
            views?.layout_connect_error?.visibility = View.GONE
            startSpinner()
            setCancelable(false)
        }
        if (progress < 0) {
            views?.tv_vpn_connecting_progress?.text = "0"
        } else if (progress > 100) {
            views?.tv_vpn_connecting_progress?.text = "100"
        } else {
            views?.tv_vpn_connecting_progress?.text = progress.toString()
        }
    }

    /**
     * Records the period before replacing the timer, so the handler sees the new speed. Each call
     * creates a fresh Timer, whose thread only posts messages to the main-looper handler.
     */
    private fun startTimer(interval: Long) {
        tickInterval = interval
        cancelTimer()
        progressTimer = Timer()
        progressTimer?.schedule(object : TimerTask() {
            override fun run() {
                handler.sendEmptyMessage(1)
            }
        }, 0, interval)
    }

    private fun startSpinner() {
        val icon = views?.iv_connecting_percent
        // updateViews runs every tick, so this check keeps the rotation from restarting each time.
        if (icon?.animation == null) {
            // One full turn every 2 s around the view's centre, repeating forever.
            val animation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            animation.interpolator = LinearInterpolator()
            animation.duration = 2000
            animation.repeatCount = Animation.INFINITE
            icon?.startAnimation(animation)
        }
    }

    private fun cancelTimer() {
        progressTimer?.cancel()
        progressTimer = null
    }

    private fun stopSpinner() {
        views?.iv_connecting_percent?.clearAnimation()
    }

    /**
     * The five views found in init.
     */
    data class ChildViews(
        val iv_connecting_percent: View,
        val tv_vpn_connecting_progress: TextView,
        val layout_connecting_tips: View,
        val layout_connect_error: View,
        val layout_button_reconnect: View
    )
}
