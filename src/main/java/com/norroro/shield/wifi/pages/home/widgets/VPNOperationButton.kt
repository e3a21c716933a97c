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
import lib.vpn.app.core.message.event.ProxyEvent
import lib.vpn.app.core.message.event.VpnEvent
import lib.vpn.app.core.message.event.VpnEventType
import lib.vpn.app.core.pages.base.addDisposable
import app.vpn.proxy.ProxyServiceManager
import app.vpn.proxy.VpnEventListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VPNOperationButton : LinearLayout {
    private var listener: OnVPNStartViewListener? = null

    /**
     * Inverse of the connected view: visible while connecting or stopped, hidden once connected.
     * Other statuses keep the current visibility.
     */
    private val statusListener = object : VpnEventListener {
        override fun onProxyEvent(messageVpnStatus: ProxyEvent) {
            val vpnStatus = messageVpnStatus.vpnStatus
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

    /**
     * Must run once per view. Calling it again would add a second button and register twice with
     * EventBus, which throws.
     */
    private fun initView() {
        val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent, so the layout params are supplied in addView.
        val view = inflater.inflate(R.layout.layout_vpn_operation_button_shield, null)
        addView(
                view, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        )
        )

        view.findViewById<View>(R.id.btn_connect).setOnClickListener { listener?.onStartClicked() }
        // Pairs with unregisterBus, which the owner must call to stop event delivery.
        EventBus.getDefault().register(this)
        // Applies the current status at once, since only later changes arrive as events.
        updateStatus()
    }

    /**
     * Initializes now if the application is ready, otherwise after vpnConfig emits on the main
     * thread. Errors are ignored, and the subscription is disposed with autoDisposable.
     */
    fun attach(autoDisposable: AutoDisposable) {
        if (ADFreeBaseApplication.instance.isInitialized()) {
            initView()
        } else {
            val disposable = ADFreeBaseApplication.instance
                    .vpnConfig
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            {
                                initView()
                            },
                            { }
                    )
            addDisposable(disposable, autoDisposable)
        }
    }

    fun unregisterBus() {
        EventBus.getDefault().unregister(this)
    }

    private fun updateStatus() {
        val vpnEvent = ProxyServiceManager.getInstance().vpnStatusInfo
        statusListener.onProxyEvent(vpnEvent)
    }

    /**
     * Runs on the main thread. Only status changes matter here, and they are assumed to be
     * ProxyEvent instances.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(vpnEvent: VpnEvent) {
        when (vpnEvent.type) {
            VpnEventType.ON_VPN_STATUS_CHANGED -> {
                val vpnStatusChanged = vpnEvent as ProxyEvent

                statusListener.onProxyEvent(vpnStatusChanged)
            }
            else -> {
            }
        }
    }

    fun setOnVPNStartViewListener(onVPNStartViewListener: OnVPNStartViewListener) {
        listener = onVPNStartViewListener
    }
}
