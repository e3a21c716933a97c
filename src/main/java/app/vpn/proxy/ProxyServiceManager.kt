package app.vpn.proxy

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.RemoteException
import android.view.Window
import android.widget.TextView
import app.vpn.R
import app.vpn.manager.ProxyHelper
import app.vpn.model.ProxyConnectResult
import app.vpn.model.ProxyErrorInfo
import app.vpn.model.event.DealResultEvent
import app.vpn.model.event.TimerLeftEvent
import app.vpn.model.event.TrafficEvent
import app.vpn.model.event.VpnEvent
import app.vpn.model.event.VpnEventType
import app.vpn.tip.TipData
import app.vpn.tip.TipHelper
import app.vpn.util.AppLogger
import app.vpn.util.AppLogger2
import app.vpn.util.VpnSessionHelper
import com.valtavo.logic.core.aidl.IProxyServiceCallback
import com.valtavo.logic.core.application.ADFreeBaseApplication
import com.valtavo.logic.core.bean.VPNActionStopStyle
import com.valtavo.logic.core.bean.VPNStatus
import com.valtavo.logic.core.bean.ads.enums.AdPosition
import com.valtavo.logic.core.bean.ads.enums.AdShowStep
import com.valtavo.logic.core.manager.ads.FreeAdsManager
import com.valtavo.logic.core.pages.home.HomeBaseActivity
import com.valtavo.logic.core.util.NetworkListenerHelper
import m.c.c.a.q_2
import m.c.f.t.a
import o.d.c0.a.b.b
import q.i
import w.b.a.c

class ProxyServiceManager {

    /**
     * Binder stub the proxy service calls back into. Being inner, it reads and writes the
     * manager's vpnStatus, disposables and update flags directly.
     */
    inner class ProxyServiceCallback : IProxyServiceCallback.Stub() {
        override fun onDealSucceed(status: String, jsonStr: String) {
            AppLogger.info("ProxyServiceManager", "ProxyService Life Manager ServiceCallback onDealSucceed: status=$status jsonStr=$jsonStr")
            when (status) {
               "connect", "disconnect" -> {
               }
            }
            fetchLinkInfo(jsonStr)
                .A({ ignoreConnectResult(it) }, { ignoreDealError(it) })
        }

        private fun ignoreConnectResult(it: ProxyConnectResult) {}

        private fun ignoreDealError(it: Throwable) {}

        override fun onDealFailed(status: String, jsonStr: String) {
            AppLogger.info("ProxyServiceManager", "ProxyService Life Manager ServiceCallback onDealFailed: status=$status jsonStr=$jsonStr")
            when (status) {
                "connect","in-connection", "disconnect" -> {
                }
            }
            // When fromJson yields null, the code falls back to -1, so a DealResultEvent is still
            // sent with a code.
            val vpnErrorInfo = ProxyErrorInfo.fromJson(jsonStr)
            val code = vpnErrorInfo?.code ?: -1
            c.c().k(DealResultEvent(status, code, vpnErrorInfo))
        }

        override fun onStateChanged(newState: Int, isNotSupportCountry: Boolean) {
            // State values that VPNStatus does not recognise are handled as STOPPED.
            val vpnStatus = VPNStatus.fromValue(newState) ?: VPNStatus.STOPPED
            // The previous status is captured before any branch changes it, so each branch below
            // compares against the state before this callback.
            val oldVpnStatus = this@ProxyServiceManager.vpnStatus
            val log = "ProxyService Life Manager onStateChanged newState=$vpnStatus oldState=$oldVpnStatus isNotSupportCountry=$isNotSupportCountry"
            AppLogger.info("ProxyServiceManager", log)
            AppLogger2.write(log)
            when (vpnStatus) {
                // The reset runs 500 ms later, and only if the manager's status is still not
                // STOPPED by then.
                VPNStatus.STOPPED -> postDelayed({ onStoppedReset(vpnStatus) }, 500)
                VPNStatus.CONNECTING -> {
                    // A CONNECTING report that arrives while stopping is ignored, so it cannot
                    // undo the stop.
                    if (oldVpnStatus == VPNStatus.STOPPING) return
                    if (oldVpnStatus != vpnStatus) {
                        // Wait and ad handles left over from an earlier attempt are dropped before
                        // the status changes, so their callbacks are not kept.
                        waitConnectDisposable?.g()
                        waitConnectDisposable = null
                        adsDisposable?.g()
                        adsDisposable = null
                        setStatusAndNotify("13", vpnStatus)
                    }
                }
                VPNStatus.CONNECTED -> {
                    // CONNECTED arriving after a stop was requested is not accepted; the service
                    // is stopped 100 ms later instead.
                    if (oldVpnStatus == VPNStatus.STOPPING) {
                        postDelayed({ stopProxyService() }, 100)
                    } else if (oldVpnStatus != VPNStatus.CONNECTED) {
                        // An unsupported country sends the status to STOPPING, never to CONNECTED.
                        if (isNotSupportCountry) {
                            setStatusAndNotify("14", VPNStatus.STOPPING)
                            AppLogger.info("ProxyServiceManager", "ProxyService Life Manager the vpn will stop because country is not support")
                            AppLogger2.write("ProxyService Life Manager the vpn will stop because country is not support")
                            c.c().k(VpnEvent(VpnEventType.ON_VPN_PROXY_DEAL_FAILED_BECAUSE_COUNTRY_NOT_SUPPORT, ""))
                            showNotSupportAsync()
                        } else {
                            AppLogger.info("ProxyServiceManager", "ProxyService Life Manager vpn have connect success and waitVPNConnectedAsync")
                            AppLogger2.write("ProxyService Life Manager vpn have connect success and waitVPNConnectedAsync")
                            // Waits up to 5000 ms for the network to see the VPN. Success and
                            // failure both lead to showLinkAfterAd, so the ad flow runs even if
                            // the wait times out. The status is not set to CONNECTED here; the ad
                            // callbacks do that.
                            waitConnectDisposable = NetworkListenerHelper.getInstance().waitVPNConnectedAsync(5000L).y(b.b())
                               .A({ onWaitConnectSuccess(it) }, { onWaitConnectFailed(it) })
                            notifyStatusLog("15")
                        }
                    }
                }
                VPNStatus.STOPPING -> {
                    if (oldVpnStatus != vpnStatus) {
                        waitConnectDisposable?.g()
                        waitConnectDisposable = null
                        adsDisposable?.g()
                        adsDisposable = null
                        setStatusAndNotify("16", vpnStatus)
                    }
                }
                else -> {}
            }
        }

        private fun onWaitConnectSuccess(it: Boolean) {
            val log = "ProxyService Life Manager wait vpn connect Success"
            AppLogger.info("ProxyServiceManager", log)
            AppLogger2.write(log)
            showLinkAfterAd()
        }

        /**
         * A failed or timed-out wait continues the same way as a success.
         */
        private fun onWaitConnectFailed(it: Throwable) {
            val log = "ProxyService Life Manager wait vpn connect Failed"
            AppLogger.error("ProxyServiceManager", log, it)
            AppLogger2.write(log, it)
            showLinkAfterAd()
        }

        override fun onStartProxyResult(isUpdate: Boolean, isSucceed: Boolean, linkInfo: String, errorMsg: String?) {
            val log = "ProxyService Life Manager ServiceCallback onStartProxyResult: update=$isUpdate Result=$isSucceed LinkInfo=$linkInfo errorMsg=$errorMsg"
            AppLogger.info("ProxyServiceManager", log)
            AppLogger2.write(log)
            // isUpdating is cleared on both outcomes. An update that became pending in the
            // meantime is started only after a successful update.
            if (isUpdate) {
                if (isSucceed) {
                    fetchLinkInfo(linkInfo)
                        .A({ onProxyConnectDone(it) }, { ignoreStartError(it) })
                    this@ProxyServiceManager.isUpdating = false
                    if (this@ProxyServiceManager.isUpdatePending) updateVpnService()
                } else {
                    this@ProxyServiceManager.isUpdating = false
                }
            } else if (!isSucceed) {
                // A failed initial start goes to handleSdkStartCrash. The reboot tip is added only
                // when errorMsg contains "Tun start failed", matched ignoring case. A null
                // errorMsg shows no tip.
                handleSdkStartCrash()
                if (errorMsg?.contains("Tun start failed", true) == true)
                    TipHelper.show(TipData(), 3, "Tip_Error_Reboot")
            }
        }

        private fun ignoreStartError(it: Throwable) {}

        private fun onProxyConnectDone(result: ProxyConnectResult) {
            notifyStatusLog("22")
        }

        override fun onVPNTrafficUpdated(upload: Long, download: Long) {
            c.c().k(TrafficEvent(formatTrafficBytes(upload), formatTrafficBytes(download), upload, download))
        }

        override fun onVPNTimerLeftChanged(timerLeft: Long) {
            c.c().k(TimerLeftEvent(timerLeft))
        }

        private fun onStoppedReset(vpnStatus: VPNStatus) {
            if (this@ProxyServiceManager.vpnStatus != vpnStatus) {
                waitConnectDisposable?.g()
                waitConnectDisposable = null
                adsDisposable?.g()
                adsDisposable = null
                stopVpnOnDisconnect()
            }
        }

        /**
         * RemoteException is swallowed. When proxyService is null, only
         * VpnSessionHelper.onManualStop runs.
         */
        private fun stopProxyService() {
            try {
                VpnSessionHelper.onManualStop()
                proxyService?.stop(VPNActionStopStyle.BUTTON.value)
            } catch (ignore: RemoteException) {
            }
        }

        private fun showLinkAfterAd() {
            val log = "ProxyService Life Manager showLinkAfterAD"
            AppLogger.info("ProxyServiceManager", log)
            AppLogger2.write(log)
            // The handle is kept so that later CONNECTING, STOPPING or STOPPED transitions can
            // drop this ad flow.
            adsDisposable = FreeAdsManager.getInstance()
                .showAd(AdPosition.LINK_AFTER, false)
                .A(
                    { onLinkAfterAdStep(it) },
                    { onLinkAfterAdFailed(it) }
                )
            notifyStatusLog("21")
        }

        private fun onLinkAfterAdFailed(it: Throwable) {
            val log = "ProxyService Life Manager AdsShowTypes.LINK_AFTER show Failed"
            AppLogger.info("ProxyServiceManager", log)
            AppLogger2.write(log)
            // If the ad fails, a status still at CONNECTING is moved to CONNECTED so the
            // connection is not left pending.
            if (this@ProxyServiceManager.vpnStatus == VPNStatus.CONNECTING) {
                setStatusAndNotify("18", VPNStatus.CONNECTED)
            }
            postDelayed({ onLinkAfterAdFailedFinished() }, 500)
        }

        private fun onLinkAfterAdFailedFinished() {
            val log = "ProxyService Life Manager AdsShowTypes.LINK_AFTER show success and start checkAutoSelectLineNode"
            AppLogger.info("ProxyServiceManager", log)
            AppLogger2.write(log)
            checkAutoSelectLineNode()
        }

        /**
         * START_SHOW marks the connection CONNECTED when the ad starts. FINISH_SHOW starts the
         * node check 500 ms later. Other steps are ignored.
         */
        private fun onLinkAfterAdStep(it: i) {
            if (it.c() == AdShowStep.START_SHOW) {
                val log = "ProxyService Life Manager AdsShowTypes.LINK_AFTER show start"
                AppLogger.info("ProxyServiceManager", log)
                AppLogger2.write(log)
                if (this@ProxyServiceManager.vpnStatus == VPNStatus.CONNECTING) {
                    setStatusAndNotify("17", VPNStatus.CONNECTED)
                }
            }
            else if (it.c() == AdShowStep.FINISH_SHOW) {
                postDelayed({ onLinkAfterAdFinished() }, 500)
            }
        }

        private fun onLinkAfterAdFinished() {
            val log = "ProxyService Life Manager AdsShowTypes.LINK_AFTER show success and start checkAutoSelectLineNode"
            AppLogger.info("ProxyServiceManager", log)
            AppLogger2.write(log)
            checkAutoSelectLineNode()
        }

        private fun checkAutoSelectLineNode() {
            // Selected line code "00" is handled as auto-select mode.
            val isAutoSelectMode = ProxyHelper.getInstance().getSelectedLineCode() == "00"
            // Runs only while CONNECTED. In any other state it logs and stops, and no post-connect
            // ads are shown.
            if (this@ProxyServiceManager.vpnStatus == VPNStatus.CONNECTED) {
                if (isAutoSelectMode) {
                    val selectLineCountryCode = ADFreeBaseApplication.getPreferences().getString("net_line_connect_country_code", "")
                    val userCurrentCountryCode = ProxyHelper.getInstance().getUserCountryCode()
                    val log = "ProxyService Life Manager checkAutoSelectLineNode start: selectLineCountryCode=$selectLineCountryCode userCurrentCountryCode=$userCurrentCountryCode"
                    AppLogger.info("ProxyServiceManager", log)
                    AppLogger2.write(log)
                    // If either country code fails the q_2.b test, the dialog is skipped and
                    // post-connect ads run.
                    if (!q_2.b(selectLineCountryCode) && !q_2.b(userCurrentCountryCode)) {
                        // Compared ignoring case, so "us" equals "US".
                        val isSameCountry = selectLineCountryCode.equals(userCurrentCountryCode, true)
                        // When the auto-selected line is in the user's own country, the user
                        // chooses. "Later" continues to post-connect ads; "now" sends a reconnect
                        // event instead.
                        if (isSameCountry) {
                            // The dialog is shown only on a HomeBaseActivity that allows dialogs.
                            // Otherwise the step is logged and the flow ends there.
                            val activity = ADFreeBaseApplication.getInstance().getTopActivity().get() as Activity?
                            if (activity != null && activity is HomeBaseActivity &&
                                    (activity.canShowDialog())) {
                                val dialog = Dialog(activity)
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                                dialog.setContentView(R.layout.dialog_common_tip)
                                // The dialog cannot be cancelled or dismissed by an outside tap,
                                // so it closes only through one of the two buttons.
                                dialog.setCancelable(false)
                                dialog.setCanceledOnTouchOutside(false)
                                val window = dialog.window
                                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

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
                                    c.c().k(VpnEvent(VpnEventType.ON_VPN_RECONNECT_BECAUSE_SAME_COUNTRY, ""))
                                }
                                // The dialog is registered with the activity before it is shown.
                                activity.addManagedDialog(dialog)
                                dialog.show()
                            } else {
                                AppLogger.info("ProxyServiceManager", "ProxyService Life Manager checkAutoSelectLineNode failed: no activity to show dialog")
                                AppLogger2.write("ProxyService Life Manager checkAutoSelectLineNode failed: no activity to show dialog")
                            }
                        } else {
                            AppLogger.info("ProxyServiceManager", "ProxyService Life Manager checkAutoSelectLineNode success: country is not same")
                            AppLogger2.write("ProxyService Life Manager checkAutoSelectLineNode success: country is not same")
                            showPostConnectAds()
                        }
                    } else {
                        AppLogger.info("ProxyServiceManager", "ProxyService Life Manager checkAutoSelectLineNode success: country is null")
                        AppLogger2.write("ProxyService Life Manager checkAutoSelectLineNode success: country is null")
                        showPostConnectAds()
                    }
                } else {
                    val log = "ProxyService Life Manager checkAutoSelectLineNode success: not auto select line mode"
                    AppLogger.info("ProxyServiceManager", log)
                    AppLogger2.write(log)
                    showPostConnectAds()
                }
            } else {
                val log = "ProxyService Life Manager checkAutoSelectLineNode success: vpn status $vpnStatus not correct"
                AppLogger.info("ProxyServiceManager", log)
                AppLogger2.write(log)
            }
        }

        private fun showPostConnectAds() {
            // Boost needs both the resource flag and the LINK_BOOST position enabled. The extend
            // check below depends only on its own resource flag.
            if (ADFreeBaseApplication.getInstance().getResources().getBoolean(R.bool.is_support_boost) &&
                FreeAdsManager.getInstance().getAdsConfig()
                    .getPositionConfig().isEnabled(AdPosition.LINK_BOOST)) {
                boostVpnConnect(AdPosition.LINK_BOOST)
            }

            if (ADFreeBaseApplication.getInstance().getResources().getBoolean(R.bool.is_support_extend_dialog)) {
                checkAfterDelay()
            }
        }
    }

    /** Type token for a list of strings. */
    class StringListType : a<List<String>>()
}
