/*
 * A connect-button widget that is the visibility complement of VPNConnectedView: hidden when
 * CONNECTED, shown while CONNECTING or STOPPED. It follows the same lifecycle. attach inflates at
 * once or after vpnConfig emits, initView registers on the default EventBus and polls the current
 * status, and unregisterBus must be called to balance the registration. Only status-change events
 * affect it.
 */
package com.norroro.shield.wifi.pages.home.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.norroro.shield.wifi.R
import com.valtavo.logic.core.application.ADFreeBaseApplication
import com.valtavo.logic.core.bean.VPNStatus
import com.valtavo.logic.core.pages.base.AutoDisposable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.vpn.model.event.ProxyEvent
import app.vpn.model.event.VpnEvent
import app.vpn.model.event.VpnEventType
import core.ui.base.bind
import app.vpn.proxy.ProxyServiceManager
import app.vpn.proxy.VpnEventListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VPNOperationButton : LinearLayout {
    private var listener: OnVPNStartViewListener? = null

    /**
     * CONNECTED hides the button with INVISIBLE, which keeps its layout space. CONNECTING and
     * STOPPED show it. Any other status leaves visibility unchanged.
     */
    private val statusListener = object : VpnEventListener {
        override fun onEvent(event: ProxyEvent) {
            val vpnStatus = event.status
            when (vpnStatus) {
                VPNStatus.CONNECTED -> {
                    visibility = INVISIBLE
                }
                VPNStatus.CONNECTING -> {
                    visibility = VISIBLE
                }
                VPNStatus.STOPPED -> {
                    visibility = VISIBLE
                }
                else -> {
                }
            }

        }
    }

    interface OnVPNStartViewListener {
        fun onStartClicked()
    }


    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(
            context: Context,
            attrs: AttributeSet?,
            defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    private fun initView() {
        val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A null root drops the layout's own params, so MATCH_PARENT params are supplied when the
        // view is added.
        val view = inflater.inflate(R.layout.layout_vpn_operation_button_shield, null)
        addView(
                view, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        )
        )

        // A tap only forwards to the listener, read at click time. With no listener set, taps do
        // nothing.
        view.findViewById<View>(R.id.btn_connect).setOnClickListener { listener?.onStartClicked() }
        // Registration comes after the button exists. updateStatus then applies the current state,
        // since only later events are delivered.
        EventBus.getDefault().register(this)
        updateStatus()
    }

    /**
     * If init has not succeeded, the view waits for vpnConfig on the main thread. An error leaves
     * it uninflated, and the subscription is tied to autoDisposable.
     */
    fun attach(autoDisposable: AutoDisposable) {
        if (ADFreeBaseApplication.app.isInitSuccess()) {
            initView()
        } else {
            val disposable = ADFreeBaseApplication.app
                    .vpnConfig
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            {
                                initView()
                            },
                            { }
                    )
            disposable.bind(autoDisposable)
        }
    }

    fun unregisterBus() {
        EventBus.getDefault().unregister(this)
    }

    private fun updateStatus() {
        val vpnEvent = ProxyServiceManager.getInstance().getVpnStatusInfo()
        statusListener.onEvent(vpnEvent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(vpnEvent: VpnEvent) {
        // Time-left and other event types are ignored. The cast relies on status-change events
        // being ProxyEvent instances.
        when (vpnEvent.type) {
            VpnEventType.ON_VPN_STATUS_CHANGED -> {
                val vpnStatusChanged = vpnEvent as ProxyEvent

                statusListener.onEvent(vpnStatusChanged)
            }
            else -> {
            }
        }
    }

    /**
     * Holds a single listener, and each call replaces the previous one.
     */
    fun setOnVPNStartViewListener(onVPNStartViewListener: OnVPNStartViewListener) {
        listener = onVPNStartViewListener
    }
}
