/*
 * A LinearLayout widget that shows the remaining connection time, an extend button labelled in
 * whole minutes, and a disconnect button. It stays empty until attach runs initViews, either at
 * once if app init has succeeded or when vpnConfig emits on the main thread. initViews registers
 * the view on the default EventBus, so the owner must call unregisterBus to balance it. The first
 * state comes from polling ProxyServiceManager and later state comes from VpnEvent bus events, and
 * both paths go through messageListener, which holds the visibility rules.
 */
package com.norroro.shield.wifi.pages.home.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.norroro.shield.wifi.R
import com.valtavo.logic.core.application.ADFreeBaseApplication
import com.valtavo.logic.core.bean.VPNStatus
import com.valtavo.logic.core.pages.base.AutoDisposable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.vpn.model.event.ProxyEvent
import app.vpn.model.event.TimerLeftEvent
import app.vpn.model.event.VpnEvent
import app.vpn.model.event.VpnEventType
import core.ui.base.bind
import com.valtavo.client.app.manager.CurrentVPNStoreManager
import app.vpn.proxy.ProxyServiceManager
import app.vpn.proxy.VpnEventListener
import core.util.subscribeQuietly
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.math.floor

class VPNConnectedView : LinearLayout {
    private var listener: OnVPNConnectedViewListener? = null
    private var childViews: ChildViews? = null

    /**
     * Shown only when CONNECTED. CONNECTING and STOPPED use INVISIBLE, which keeps the view's
     * layout space. STOPPED also refreshes the extend label. Any other status leaves visibility as
     * it is.
     */
    private val messageListener = object : VpnEventListener {
        override fun onEvent(event: ProxyEvent) {
            val vpnStatus = event.status

            when (vpnStatus) {
                VPNStatus.CONNECTED -> {
                    visibility = VISIBLE
                }
                VPNStatus.CONNECTING -> {
                    visibility = INVISIBLE
                }
                VPNStatus.STOPPED -> {
                    updateTimeLeftText()
                    visibility = INVISIBLE
                }

                else -> {}
            }

        }
    }


    interface OnVPNConnectedViewListener {

        fun onDisconnect()
    }

    /**
     * Stays null until initViews runs, so every updater goes through ?. and does nothing before
     * attach completes.
     */
    private data class ChildViews(
            val tv_vpn_connected_time_left: TextView,
            val tv_extend_vpn: TextView,
            val layout_extend_vpn: View,
            val btn_vpn_disconnect: View
    )

    constructor(context: Context) : super(context) {

    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

    }

    constructor(
            context: Context,
            attrs: AttributeSet?,
            defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    private fun initViews() {
        val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Inflated with a null root and then added with explicit MATCH_PARENT params, because
        // inflating without a parent drops the root element's own layout params.
        val view = inflater.inflate(R.layout.layout_vpn_connected_view_shield, null)

        val timeLeftView = view.findViewById<TextView>(R.id.tv_vpn_connected_time_left)
        val extendVpnView = view.findViewById<TextView>(R.id.tv_extend_vpn)
        val extendLayout = view.findViewById<View>(R.id.layout_extend_vpn)
        // The layout ID is btn_disconnect, but it is stored under the field btn_vpn_disconnect.
        val disconnectView = view.findViewById<View>(R.id.btn_disconnect)

        childViews = ChildViews(
                tv_vpn_connected_time_left = timeLeftView,
                tv_extend_vpn = extendVpnView,
                layout_extend_vpn = extendLayout,
                btn_vpn_disconnect = disconnectView
        )
        addView(
                view,
                LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT
                )
        )
        // Registering only after childViews exists means no bus event arrives before the views it
        // updates.
        EventBus.getDefault().register(this)
        // These three calls seed the views from the current state, because the subscriber only
        // receives events posted after registration.
        updateStatus()
        updateTimeLeftText()
        updateTimeLeft(ProxyServiceManager.getInstance().getServiceAliveLimit())

        // Binding click events
        childViews?.layout_extend_vpn?.let {
            // Starts the extend-ad flow through subscribeQuietly. Its result is not used here.
            it.setOnClickListener { subscribeQuietly(ProxyServiceManager.getInstance().showExtendAdAsync()) }
        }
        childViews?.btn_vpn_disconnect?.let {
            // The listener is read at click time, so a listener set after attach still receives
            // the tap.
            it.setOnClickListener { listener?.onDisconnect() }
        }
    }

    fun attach(autoDisposable: AutoDisposable) {
        // If init has not succeeded, the view waits for vpnConfig. The empty error handler leaves
        // the view uninflated if that fails. The disposable is bound to autoDisposable, so the
        // wait ends with the owner.
        if (ADFreeBaseApplication.app.isInitSuccess()) {
            initViews()
        } else {
            val disposable = ADFreeBaseApplication.app
                    .vpnConfig
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            {
                                initViews()
                            },
                            { }
                    )
            disposable.bind(autoDisposable)
        }
    }

    fun unregisterBus() {
        EventBus.getDefault().unregister(this)
    }

    private fun updateTimeLeftText() {

        val secondsLeft = CurrentVPNStoreManager.getInstance().getExtendSeconds()
        // Whole minutes are rounded down: 150 seconds gives 2.5, which floors to 2, and 59 seconds
        // gives 0.
        val minutesLeft = floor(secondsLeft.toDouble() / 60).toLong()

        childViews?.tv_extend_vpn?.let {
            // minutesLeft is passed as a Long into the button_extend_text format string.
            it.text = String.format(context.getString(R.string.button_extend_text), minutesLeft)
        }
    }

    private fun updateStatus() {
        val vpnEvent = ProxyServiceManager.getInstance().getVpnStatusInfo()
        // The polled state goes through the same listener as bus events, so both follow one set of
        // visibility rules.
        messageListener.onEvent(vpnEvent)
    }

    private fun updateTimeLeft(timeLeft: Long) {
        childViews?.tv_vpn_connected_time_left?.let {
            it.text = ProxyServiceManager.formatTime(timeLeft)
        }
    }

    /**
     * ThreadMode.MAIN delivers on the UI thread, whichever thread posted the event, so visibility
     * and text changes happen there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(vpnEvent: VpnEvent) {
        when (vpnEvent.type) {
            VpnEventType.ON_VPN_STATUS_CHANGED -> {
                // The cast relies on ON_VPN_STATUS_CHANGED events being ProxyEvent instances, and
                // ON_VPN_TIME_LEFT_CHANGED events below being TimerLeftEvent instances.
                val vpnStatusChanged = vpnEvent as ProxyEvent
                messageListener.onEvent(vpnStatusChanged)
                // The extend label is refreshed on every status change, not only on STOPPED.
                updateTimeLeftText()
            }
            VpnEventType.ON_VPN_TIME_LEFT_CHANGED -> {
                val timeLeftChanged = vpnEvent as TimerLeftEvent
                updateTimeLeft(timeLeftChanged.timeLeft)
            }
            VpnEventType.ON_VPN_CONNECT_DURATION_CONFIG_CHANGED -> {
                updateTimeLeftText()
            }
            else -> {}
        }
    }

    /**
     * Holds a single listener, and each call replaces the previous one.
     */
    fun setOnVPNConnectedViewListener(onVPNConnectedViewListener: OnVPNConnectedViewListener) {
        listener = onVPNConnectedViewListener
    }
}
