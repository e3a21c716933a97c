/*
 * Runs the home screen of a VPN client: the connect and disconnect controls, the system VPN
 * consent flow, error and update dialogs, the notice and update banners, the drawer menu and the
 * log-level setting. onCreateView inflates the binding, and initView then wires the listeners,
 * reads the current VPN status and starts the config, notice, update and server-list loads. Each
 * load subscription is bound to disposable(), and its results go back into the views. Proxy events
 * arrive over EventBus into onMessageEvent, which redraws the status or turns error codes into
 * toasts and dialogs. The dialogShowing flag is shared by several dialogs so that they do not
 * stack.
 */
package app.home

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager

import com.norroro.shield.wifi.R
import com.norroro.shield.wifi.pages.home.widgets.VPNConnectedView
import com.norroro.shield.wifi.pages.home.widgets.VPNOperationButton
import com.norroro.shield.wifi.pages.line.SelectLineActivity
import com.norroro.shield.wifi.pages.notify.NotifyActivity
import com.valtavo.logic.core.application.ADFreeBaseApplication
import com.valtavo.logic.core.bean.VPNActionStartStyle
import com.valtavo.logic.core.bean.VPNActionStopStyle
import com.valtavo.logic.core.bean.VPNStatus
import com.valtavo.logic.core.bean.ads.enums.AdPosition
import com.valtavo.logic.core.bean.ads.enums.AdShowStep
import com.valtavo.logic.core.bean.exception.BaseException
import com.valtavo.logic.core.bean.exception.UseCaseException
import com.valtavo.logic.core.manager.ads.FreeAdsManager
import com.valtavo.logic.core.pages.adtest.AdTestActivity
import com.valtavo.logic.core.pages.base.BaseSwipeBackActivity
import com.valtavo.logic.core.pages.funtest.FunTestActivity

import app.ui.binding.FragmentHomeBinding
import app.ui.flags.dialog.VpnConnectingDialog
import core.model.NoticeList
import app.vpn.model.ProxyErrorInfo
import core.model.UpdateInfo
import app.vpn.model.event.DealResultEvent
import app.vpn.model.event.ProxyEvent
import app.vpn.model.event.UpgradeEvent
import app.vpn.model.event.VpnEvent
import app.vpn.model.event.VpnEventType
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import core.proxy.PresentManager
import com.valtavo.client.app.manager.CurrentVPNStoreManager
import core.proxy.log.LogConfig
import app.vpn.proxy.ProxyServiceManager
import app.vpn.proxy.VpnEventListener
import core.proxy.usecase.AppConfigUseCase
import core.proxy.usecase.ConfigUseCase
import core.proxy.usecase.NoticeListUseCase
import core.proxy.usecase.ReadNoticeUseCase
import core.proxy.usecase.UpdateInfoUseCase
import core.proxy.usecase.UploadLogUseCase
import core.report.TipData
import core.report.TipHelper
import core.stat.LaunchTimer
import core.ui.base.BaseFragment
import core.ui.base.RetryCallback
import core.ui.base.bind
import app.core.base.common.util.AppLogger
import core.util.IntentUtils
import core.util.SupportHelper
import core.util.UiUtils
import core.util.VersionHelper
import core.util.subscribeQuietly

import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import androidx.appcompat.app.AlertDialog
import com.google.common.base.Strings
import com.google.gson.GsonBuilder
import com.valtavo.client.app.report.ConnectReporter

/**
 * Implements View.OnClickListener so that the drawer items, the update tip and the home tiles all
 * go through one onClick dispatch keyed by view id.
 */
class HomeFragment : BaseFragment(), View.OnClickListener {

    /**
     * Urgent notice from the latest notice-list load. When it is non-null, refreshUpdateBanner
     * shows the notice strip, unless the version-update tip takes priority.
     */
    private var urgencyNotify: NoticeList.NoticeInfo? = null
    /**
     * Level name kept for the log dialog title. setLogLevel stores "trace" or "debug" here and
     * sets it to null for any other level.
     */
    private var logLevel: String? = null

    /**
     * Set in doOnSubscribe of the update-info request and cleared on its first item or on its
     * error.
     */
    private var loading = false
    /**
     * Request code passed to startActivityForResult for the system VPN consent screen and matched
     * again in onActivityResult.
     */
    private val vpnRequestCode = 0X100
    private val mainHandler: Handler = Handler(Looper.getMainLooper()) // Handler of main thread

    /**
     * Consent intent from VpnService.prepare, kept so that the retry button of the denial dialog
     * can launch the same intent again.
     */
    private var vpnIntent: Intent? = null
    /**
     * True once update info has loaded or a non-forced upgrade event has arrived. While it is
     * true, refreshUpdateBanner shows the version tip instead of the notice strip. The close
     * button clears it.
     */
    private var updateChecked = false

    /**
     * How the pending connect was triggered (button or deep-link scheme). It is read when the
     * connecting dialog appears and falls back to BUTTON when null.
     */
    private var startStyle: VPNActionStartStyle? = null

    /**
     * Assigned in onCreateView. Because it is lateinit, reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentHomeBinding

    /**
     * Shared by the module-error, update, upgrade and conflict dialogs. Each sets it on show and
     * clears it on dismiss, and each returns early while it is true, so only one of them is open
     * at a time. The account and maintenance dialogs do not check it.
     */
    private var dialogShowing = false

    /**
     * Its onEvent does nothing with the event. The visible status text is redrawn separately by
     * refreshVpnStatusText.
     */
    class VpnStatusListener : VpnEventListener {
        override fun onEvent(event: ProxyEvent) {}
    }

    private val statusCallback: VpnEventListener = VpnStatusListener()

    /**
     * Relaunches consent with the saved vpnIntent. If that is null, requestVpnPermission asks
     * VpnService.prepare again.
     */
    private fun onPermissionRetry(it: DialogInterface?, which: Int) {
        it?.dismiss()
        requestVpnPermission(vpnIntent)
    }

    /**
     * The connect call is issued from the show listener, so the connection starts only once the
     * connecting dialog is on screen. Both subscribe callbacks are empty, so this method does not
     * react to success or failure itself.
     */
    private fun showConnectingDialog() {
        val dialog = VpnConnectingDialog(requireContext())
        dialog.setOnShowListener {
            val vpnApi = ProxyServiceManager.getInstance()
            vpnApi.connectVpnAsync(startStyle ?: VPNActionStartStyle.BUTTON).subscribe({
            }, {
            })
        }
        dialog.show()
    }

    /**
     * Positive button of the account-error dialog. It dismisses the dialog and opens the support
     * chat.
     */
    private fun onAccountErrorConfirm(it: DialogInterface, which: Int) {
        it.dismiss()
        openSupportChat()
    }

    private fun onLogUploadConfirm(it: DialogInterface?, which: Int) {
        it?.dismiss()
        uploadLog()
    }

    /**
     * Wraps a bare download URL in an UpdateInfo with type "latest", so that the activity's
     * showUpdate handles it the same way as a regular update record.
     */
    private fun onDownloadConfirm(url: String, it: DialogInterface?, which: Int) {
        it?.dismiss()

        val update = UpdateInfo()
        update.type = "latest"
        update.url = url

        (requireActivity() as BaseSwipeBackActivity).showUpdate(update)
    }

    /**
     * Runs on every layout pass of the top container and caps the banner's maximum height at the
     * container's current height, so the banner cannot grow past it.
     */
    private fun onBannerLayoutChanged(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        binding.homeBannerView.setMaxHeight(binding.layoutTopContainer.height)
    }

    /**
     * Store-upgrade button. It opens the store page at the update URL through
     * IntentUtils.openStore.
     */
    private fun onGooglePlayUpgradeConfirm(
        update: UpdateInfo,
        it: DialogInterface?,
        which: Int
    ) {
        it?.dismiss()
        IntentUtils.openStore(requireContext(), update.url)
    }

    private fun onUpdateConfirm(update: UpdateInfo, it: DialogInterface?, which: Int) {
        it?.dismiss()

        (requireActivity() as BaseSwipeBackActivity).showUpdate(update)
    }

    /**
     * Runs 2500 ms after initView through mainHandler. A non-empty "new_user_reward_tip" extra is
     * shown as a toast for 3000 ms. The stored "new_user_first_login_tip" key is removed whenever
     * the activity has an intent, even when the tip is empty.
     */
    private fun onNewUserTip() {
        val i = requireActivity().intent
        i?.let {
            val tip = it.getStringExtra("new_user_reward_tip")
            if (!tip.isNullOrEmpty()) {
                showToast(tip, 3000)
            }
            ADFreeBaseApplication.storage.remove("new_user_first_login_tip")
        }
    }

    private fun onChangeLineConfirm(it: DialogInterface?, which: Int) {
        it?.dismiss()
        openSelectLine()
    }

    private fun openSelectLine() {
        startActivitySafely(SelectLineActivity::class.java)
    }

    /**
     * Stops the VPN only for the FINISH_SHOW step with a second value of true. Every other step is
     * ignored. Because && short-circuits, the Boolean cast of second is evaluated only on
     * FINISH_SHOW.
     */
    private fun onCloseAdStep(it: Pair<AdShowStep, Any?>) {
        val finish = it.first == AdShowStep.FINISH_SHOW && it.second as Boolean
        if (finish) {
            stopVpnAfterAd()
        }
    }

    /**
     * An ad error still leads to the stop, so a failing ad does not block the disconnect.
     */
    private fun onCloseAdError(it: Throwable) {
        stopVpnAfterAd()
    }

    private fun onVpnModuleErrorDismiss(it: DialogInterface) {
        dialogShowing = false
    }

    private fun onVpnModuleErrorShow(it: DialogInterface) {
        dialogShowing = true
    }

    /**
     * Hides the progress overlay once the stop stream emits.
     */
    private fun hideProgress() {
        binding.flShowProgress.visibility = View.GONE
    }

    private fun onDrawerButtonClicked(it: View) {
        toggleDrawer()
    }

    /**
     * Clearing updateChecked hides the version tip. The banner then falls back to the urgent
     * notice if there is one, or else hides completely.
     */
    private fun onTopCloseClick(it: View?) {
        updateChecked = false
        refreshUpdateBanner()
    }

    /**
     * Only a UseCaseException with code -50 triggers a forced notice reload. Every other
     * read-notice error is dropped.
     */
    private fun onReadNoticeError(it: Throwable) {
        if (it is UseCaseException && it.code == -50) {
            loadNotices(true)
        }
    }

    /**
     * Reports Approved=false, then shows a non-cancelable dialog whose only button relaunches
     * consent. The user can leave it only by granting or by denying again, which lands back here.
     * No dialog is shown when the fragment is not active.
     */
    private fun onVpnPermissionDenied() {
        AppLogger.log("HomeFragment", "User cancels VPN authorization")
        // Statistics
        TipHelper.report(TipData().apply { put("Approved", false) }, 3, "Perm_Result")
        // Warn once again
        if (isActive()) {
            val builder = AlertDialog.Builder(requireContext())
            builder.setCancelable(false)
            builder.setTitle(resources.getString(R.string.dialog_vpn_perm_tip_title))
            builder.setMessage(resources.getString(R.string.dialog_vpn_perm_desc))
            builder.setPositiveButton(resources.getString(R.string.dialog_btn_again_ask_perm)) { d, which ->
                onPermissionRetry(d, which)
            }

            val dialog = builder.create()
            trackDialog(dialog)
            dialog.show()
            UiUtils.openDlgIfInCorrectAc(requireContext(), dialog)
        }
    }

    /**
     * Reached in two ways. startVpn calls it with false when prepare returned null, meaning
     * consent already exists, and nothing is reported. onActivityResult calls it with true on
     * RESULT_OK, and Approved=true is reported. Both ways start the connection through the
     * connecting dialog.
     */
    private fun onVpnPermissionResult(isGive: Boolean) {
        showConnectingDialog()
        // Statistics
        if (isGive) {
            TipHelper.report(TipData().apply { put("Approved", true) }, 3, "Perm_Result")
        }
    }

    /**
     * The open state read at the START edge decides whether drawerSlideLayout is opened or closed.
     */
    private fun toggleDrawer() {
        if (!binding.homeDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.homeDrawerLayout.openDrawer(binding.drawerSlideLayout)
        } else {
            binding.homeDrawerLayout.closeDrawer(binding.drawerSlideLayout)
        }
    }

    /**
     * Called with the activity intent from initView and with each new intent from onNewIntent. It
     * reads the account-exit extra, then the deep-link query parameters, and at the end clears the
     * intent data so that a later call on the same intent skips the URI part.
     */
    private fun handleIntentAction(intent: Intent?) {
        intent?.let {
            // exit current account notification
            if (it.getBooleanExtra("RemoveCurrentAccount", false)) {
                showToast(requireContext().getString(R.string.toast_exit_account_success))
            }

            it.data?.let { data ->
                val action = data.getQueryParameter("action")
                val jump = data.getQueryParameter("jump")
                // upgrade
                if (data.getBooleanQueryParameter("upgrade", false)) {
                    (requireActivity() as BaseSwipeBackActivity).showLogin()
                }

                // open support chat
                if (data.getBooleanQueryParameter("open", false)) {
                    openSupportChat()
                }

                when {
                    action.orEmpty().equals("connect", true) -> {
                        startStyle = VPNActionStartStyle.SCHEME
                        startVpn()
                    }
                    action.orEmpty().equals("disConnect", true) -> {
                        stopVpn(VPNActionStopStyle.SCHEME)
                    }
                }

                // jump to url
                if (!TextUtils.isEmpty(jump) && jump!!.startsWith("http", true)) {
                    val context = requireContext()
                    val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(jump))
                    if (viewIntent.resolveActivity(context.packageManager) != null) {
                        try {
                            context.startActivity(viewIntent)
                        } catch (e: Exception) {
                            AppLogger.log("HomeFragment", "startActivity Unexpected Exception caught: $e")
                        }
                    }
                }

                it.data = null
            }
        }
    }

    /**
     * Chooses the action from the live status. STOPPED resets ConnectReporter and starts with
     * BUTTON style. CONNECTED stops, with an optional ad first. STOPPING shows the conflict
     * dialog. Any other status, such as CONNECTING, is ignored.
     */
    private fun onConnectButtonClicked() {
        val status = ProxyServiceManager.getInstance().getVpnStatusInfo()
        AppLogger.log("HomeFragment", "click button state: ${status.status}")
        when (status.status) {
            VPNStatus.STOPPED -> {
                ConnectReporter.reset()
                startStyle = VPNActionStartStyle.BUTTON
                startVpn()
            }
            VPNStatus.CONNECTED -> {
                AppLogger.log("HomeFragment", "close vpn")
                stopVpnWithAd()
            }
            VPNStatus.STOPPING -> {
                showConflictDialog()
            }
            else -> {}
        }
    }

    /**
     * Used for scheme disconnects. No ad is shown, and subscribeQuietly leaves the result
     * unhandled here.
     */
    private fun stopVpn(style: VPNActionStopStyle) {
        val vpnProxyApi = ProxyServiceManager.getInstance()
        subscribeQuietly(vpnProxyApi.stopVpnAsync(style))
    }

    /**
     * Turns a proxy failure code into a toast or a dialog. Codes that are not listed do nothing.
     * The selected country code is read up front but only branch 107 uses it.
     */
    private fun handleVpnError(message: String?, code: Int, info: ProxyErrorInfo?) {
        val ac = CurrentVPNStoreManager.getInstance().getSelectedCountryCode()
        when (code) {
            -151 -> {
                // For -151 the server-supplied message is shown as it is.
                showToast(message)
            }
            // Codes 100 and 101 share one dialog. Its positive button goes to the support chat and
            // its negative button only dismisses.
            100, 101 -> {
                if (isActive()) {
                    val builder = AlertDialog.Builder(requireContext())
                    builder.setCancelable(false)
                    builder.setMessage(resources.getString(R.string.dialog_desc_account_error))
                        .setTitle(resources.getString(R.string.dialog_title_account_error))

                    builder.setPositiveButton(resources.getString(R.string.dialog_btn_pay_cancel)) { d, which ->
                        onAccountErrorConfirm(d, which)
                    }
                    builder.setNegativeButton(resources.getString(R.string.dialog_btn_close)) { d, which ->
                        d?.dismiss()
                    }
                    val dialog = builder.create()
                    trackDialog(dialog)
                    dialog.show()
                    UiUtils.openDlgIfInCorrectAc(requireContext(), dialog)
                }
            }
            // Code 102 shows a dialog with a single close button. It cannot be cancelled by back
            // or by an outside touch.
            102 -> {
                if (isActive()) {
                    val builder = AlertDialog.Builder(requireContext())
                    builder.setCancelable(false)

                    builder.setMessage(resources.getString(R.string.dialog_desc_vpn_connect_failed_account_expired))
                        .setTitle(resources.getString(R.string.dialog_title_account_error))

                    builder.setPositiveButton(resources.getString(R.string.dialog_btn_close)) { d, which ->
                        d?.dismiss()
                    }
                    val dialog = builder.create()
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.setOnShowListener {
                    }
                    trackDialog(dialog)
                    dialog.show()
                    UiUtils.openDlgIfInCorrectAc(requireContext(), dialog)
                }
            }
            // Codes 103 to 106 all give the same network-error toast.
            103, 104, 105, 106 -> {
                showToast(requireContext().resources.getString(R.string.toast_net_error))
            }
            107 -> {
                // Code 107 with selected code "00" only shows the network-error toast. For any
                // other selection it shows a dialog whose positive button opens line selection.
                if (ac == "00") {
                    showToast(requireContext().resources.getString(R.string.toast_net_error))
                } else {
                    if (isActive()) {
                        val builder = AlertDialog.Builder(requireContext())
                        builder.setCancelable(false)
                        builder.setMessage(resources.getString(R.string.dialog_desc_maintain))
                        builder.setTitle(resources.getString(R.string.dialog_title_maintain))

                        builder.setPositiveButton(resources.getString(R.string.dialog_btn_chg_location)) { d, which ->
                            onChangeLineConfirm(d, which)
                        }
                        builder.setNegativeButton(resources.getString(R.string.dialog_btn_close)) { d, which ->
                            d?.dismiss()
                        }
                        val dialog = builder.create()
                        trackDialog(dialog)
                        dialog.show()
                        UiUtils.openDlgIfInCorrectAc(requireContext(), dialog)
                    }
                }
            }
            108 -> {
                showToast(requireContext().resources.getString(R.string.toast_vpn_service_prepare_error))
            }
            109 -> {
                showToast(requireContext().resources.getString(R.string.start_check_dns_failed))
            }
            110 -> {
                // Code 110 returns early when the error info carries no detail. The forced upgrade
                // dialog appears only when VersionHelper.isSame matches detail.key to the
                // installed version.
                val detail = info?.data?.detail ?: return
                val currentKey = VersionHelper.getCurrentVersion(requireContext())
                if (VersionHelper.isSame(detail.key, currentKey)) {
                    showUpgradeDialog(true, detail.url)
                }
            }
            else -> {
            }
        }
    }

    /**
     * A passed intent wins, and null falls back to VpnService.prepare. Any exception on the way,
     * including from the launch, is logged, the module-error dialog is shown and "Tip_Error_Lack"
     * is reported.
     */
    private fun requestVpnPermission(intent: Intent?) {
        try {
            vpnIntent = intent ?: VpnService.prepare(requireContext())
            startActivityForResult(
                vpnIntent,
                vpnRequestCode
            )
        } catch (exception: Exception) {
            AppLogger.log("HomeFragment", "vpn perm e: ${exception.message}")
            showVpnModuleError()
            TipHelper.report(TipData(), 3, "Tip_Error_Lack")
        }
    }

    private fun uploadVpnLog() {
        val vpnProxyApi = ProxyServiceManager.getInstance()
        vpnProxyApi.uploadConnectErrorLog()
    }

    /**
     * The local vpnIntent shadows the field, and the field is also updated so that a denial retry
     * can reuse it. IllegalStateException from prepare returns silently, while other exceptions
     * show the prepare-error toast.
     */
    private fun startVpn() {
        val vpnIntent: Intent?
        try {
            vpnIntent = VpnService.prepare(requireContext())
            this.vpnIntent = vpnIntent
        } catch (e: IllegalStateException) {
            AppLogger.log("HomeFragment", "home vpn prepare ${e.message}")
            return
        } catch (e: Exception) {
            AppLogger.log("HomeFragment", "home vpn prepare ${e.message}")
            showToast(requireContext().resources.getString(R.string.toast_vpn_service_prepare_error))
            return
        }

        // A null intent from prepare means consent is already held, so the connection starts at
        // once. Otherwise "Perm_Request" is reported and the consent screen opens.
        if (vpnIntent == null) {
            onVpnPermissionResult(false)
        } else {
            // Statistics
            TipHelper.report(TipData(), 3, "Perm_Request")
            requestVpnPermission(this.vpnIntent)
        }
    }

    /**
     * If the CLOSE_BEFORE ad position is enabled, the ad is shown first and the stop happens
     * through onCloseAdStep or onCloseAdError. Otherwise the VPN stops straight away. The ad
     * subscription is bound to the fragment's disposable.
     */
    private fun stopVpnWithAd() {
        val show = FreeAdsManager.getInstance().getAdsConfig().getPositionConfig().isEnabled(AdPosition.CLOSE_BEFORE)
        if (show) {
            val d = FreeAdsManager.getInstance().showAd(AdPosition.CLOSE_BEFORE, false).subscribe({
                onCloseAdStep(it)
            }, {
                onCloseAdError(it)
            })
            d.bind(disposable())
        } else {
            stopVpnAfterAd()
        }
    }

    /**
     * Skipped once the stored "First_Conn_VPN_Success" flag is true. Time is added only when
     * LaunchTimer has a start time. For a start of 1000 and a current time of 4500 it reports
     * Time=3500. The same data goes to report channels 3 and 2.
     */
    private fun reportFirstConnect() {
        if (ADFreeBaseApplication.storage.getBoolean("First_Conn_VPN_Success", false)) return

        val data = TipData()
        val time = LaunchTimer.startTime()
        if (null != time) {
            data.put("Time", System.currentTimeMillis() - time.toLong())
        }
        // Upload report
        TipHelper.report(data, 3, "Screen_Main")
        TipHelper.report(data, 2, "Screen_Main")
    }

    /**
     * The progress overlay appears on subscribe and hides on the first item or on an error. The
     * terminal callbacks are empty because all UI work sits in the doOn hooks.
     */
    private fun stopVpnAfterAd() {
        val vpnProxyApi = ProxyServiceManager.getInstance()
        // progress updates are posted to the main thread
        val d = vpnProxyApi.stopVpnAsync(VPNActionStopStyle.BUTTON)
            .doOnSubscribe {
                AndroidSchedulers.mainThread().scheduleDirect { onStopStart() }
            }
            .doOnNext {
                AndroidSchedulers.mainThread().scheduleDirect { hideProgress() }
            }
            .doOnError {
                AndroidSchedulers.mainThread().scheduleDirect { onStopError() }
            }
            .subscribe({

            }, {

            })
        d.bind(disposable())
    }

    /**
     * Hides the progress overlay after a failed stop.
     */
    private fun onStopError() {
        binding.flShowProgress.visibility = View.GONE
    }

    /**
     * Shows the progress overlay while the stop is running.
     */
    private fun onStopStart() {
        binding.flShowProgress.visibility = View.VISIBLE
    }

    /**
     * Loads config first and only then app config, both non-forced, so the server grid is built
     * only after both succeed. Errors are swallowed.
     */
    private fun loadServerList() {
        val obi = ConfigUseCase.Request(false)
        val d = PresentManager.get().jobConfig().execute(obi)
            .flatMap {
                PresentManager.get().jobAppConfig().executeAsync(AppConfigUseCase.Request(false))
            }
            .subscribe({
                setServerList(it)
            }, {
            })
        d.bind(disposable())
    }

    private fun setServerList(response: AppConfigUseCase.Response) {
        // Copies the server list and removes the "00" entry before building the 4-column grid. For
        // example, ["00","x","y"] gives two cells.
        val servers = response.config.servers.toMutableList()
        servers.remove("00")
        val adapter = FlagAdapter(servers)
        binding.recyclerviewHomeLine.layoutManager = GridLayoutManager(context, 4)
        binding.recyclerviewHomeLine.adapter = adapter
    }

    /**
     * Click on the urgent-notice strip. It lets SupportHelper handle the notice, then marks the
     * notice read by id.
     */
    private fun onUrgencyClick(it: NoticeList.NoticeInfo, v: View) {
        SupportHelper.handleNotice(requireContext(), it)
        readNotice(it.id)
    }

    /**
     * On success the badge is redrawn with the count the read call returns. Errors go to
     * onReadNoticeError.
     */
    private fun readNotice(id: String?) {
        val obi = ReadNoticeUseCase.Request(id)
        val d = PresentManager.get().jobReadNotice().execute(obi)
            .subscribe({
                updateNotifyBadge(it.count)
            }, {
                onReadNoticeError(it)
            })
        d.bind(disposable())
    }

    private fun openSupportChat() {
        SupportHelper.openChat(requireContext(), true)
    }

    private fun updateNotifyBadge(count: Int?) {
        // A count above zero swaps in the drawer icon with the notify mark and shows the number,
        // so 3 shows "3". A null, zero or negative count restores the plain icon and hides the
        // number.
        if (count != null && count > 0) {
            binding.btnHomeDrawer.setImageResource(R.drawable.drawer_top_notify)
            val countView = binding.includeDrawerLayout.tvNotifySize
            countView.visibility = View.VISIBLE
            countView.text = count.toString()
        } else {
            binding.btnHomeDrawer.setImageResource(R.drawable.drawer_top)
            binding.includeDrawerLayout.tvNotifySize.visibility = View.GONE
        }
    }

    /**
     * Passes the current status through statusCallback, then redraws the status text from a fresh
     * status read.
     */
    private fun initVpnStatus() {
        val message = ProxyServiceManager.getInstance().getVpnStatusInfo()
        AppLogger.log("HomeFragment", "getVpnState:${message.status}")
        statusCallback.onEvent(message)
        refreshVpnStatusText()
    }

    /**
     * Rebinds to the proxy service if it is running, then redraws the status. It is public so that
     * callers outside the fragment can trigger it.
     */
    fun resetProxy() {
        ProxyServiceManager.getInstance().bindProxyServiceIfRunning()
        initVpnStatus()
    }

    /**
     * Priority is the version tip first, then the urgent notice, then nothing. Notice type
     * "normal" or "discounts" picks a matching icon, and any other type gets the warning icon. The
     * click listener is rebound on each refresh so that it always refers to the current notice.
     */
    private fun refreshUpdateBanner() {
        if (updateChecked) {
            binding.linearTopNotify.visibility = View.GONE
            binding.versionUpdateTip.visibility = View.VISIBLE
        } else if (urgencyNotify != null) {
            binding.versionUpdateTip.visibility = View.GONE
            binding.linearTopNotify.visibility = View.VISIBLE
            urgencyNotify?.let { notify ->
                val drawable = when (notify.type) {
                    "normal" -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_general_notify)
                    "discounts" -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_discount_notify)
                    else -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_warning_notify)
                }
                binding.includeNotifyTop.ivNotifyIcon.setImageDrawable(drawable)
                binding.includeNotifyTop.tvNotifyContent.text = notify.content
                binding.linearTopNotify.setOnClickListener { v ->
                    onUrgencyClick(notify, v)
                }
            }
        } else {
            binding.versionUpdateTip.visibility = View.GONE
            binding.linearTopNotify.visibility = View.GONE
        }
    }

    /**
     * Runs after onCreateView has set binding. Listeners are wired before the loads start, and
     * EventBus registration comes after the first status read and the loads.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        binding.btnHomeDrawer.setOnClickListener {
            onDrawerButtonClicked(it)
        }
        UiUtils.initStatusBar(requireActivity())
        val drawer = binding.includeDrawerLayout
        drawer.ivDrawerBack.setOnClickListener(this)
        drawer.selectLine.setOnClickListener(this)
        drawer.rateAppLayout.setOnClickListener(this)
        drawer.linearNotification.setOnClickListener(this)
        drawer.customerOnlineLayout.setOnClickListener(this)
        drawer.adTestLayout.setOnClickListener(this)
        // The ad-test and function-test entries are visible only in debug builds. The support-chat
        // entry follows isSupportIntercom.
        drawer.adTestLayout.visibility =
            if (ADFreeBaseApplication.app.appInfo().isDebug()) View.VISIBLE else View.GONE
        drawer.funTestLayout.setOnClickListener(this)
        drawer.funTestLayout.visibility =
            if (ADFreeBaseApplication.app.appInfo().isDebug()) View.VISIBLE else View.GONE
        drawer.customerOnlineLayout.visibility =
            if (CurrentVPNStoreManager.getInstance().isSupportIntercom()) View.VISIBLE else View.GONE
        drawer.uploadLogLayout.setOnClickListener(this)
        binding.versionUpdateTip.setOnClickListener(this)
        binding.closeUpdateTip.setOnClickListener(this)

        // The drawer width is set from UiUtils.getDrawerWidth before the first layout.
        val params = binding.drawerSlideLayout.layoutParams as DrawerLayout.LayoutParams
        params.width = UiUtils.getDrawerWidth(requireContext())
        binding.drawerSlideLayout.layoutParams = params

        // A missing value reads as 0. When the stored version code is lower than the installed
        // one, for example 0 on first run against an installed 42, "user_has_check_update" is
        // reset and the new code is stored.
        val savedVersionCode = ADFreeBaseApplication.storage.getInt("apk_current_version_code", 0)
        if (savedVersionCode < VersionHelper.getVersionCode(requireContext())) {
            ADFreeBaseApplication.storage.putBoolean("user_has_check_update", false)
            ADFreeBaseApplication.storage.putInt("apk_current_version_code", VersionHelper.getVersionCode(requireContext()))
        }
        initCustomerServiceText()
        // Delayed tip. onDestroy removes it through removeCallbacksAndMessages if it has not run
        // yet.
        mainHandler.postDelayed({ onNewUserTip() }, 2500L)

        // The start button and the connected view's disconnect both go to onConnectButtonClicked,
        // which decides from the live status whether to start or stop.
        binding.btnVpnOperation.setOnVPNStartViewListener(object : VPNOperationButton.OnVPNStartViewListener {
            override fun onStartClicked() {
                onConnectButtonClicked()
            }
        })
        binding.vpnConnectedView.setOnVPNConnectedViewListener(object : VPNConnectedView.OnVPNConnectedViewListener {
            override fun onDisconnect() {
                onConnectButtonClicked()
            }
        })
        binding.layoutHomeSignalStrength.setOnClickListener(this)
        binding.layoutHomeNetworkSpeed.setOnClickListener(this)
        binding.layoutHomeLine.setOnClickListener(this)

        initCustomerServiceText()
        initVpnStatus()
        refreshUpdateBanner()
        loadConfig(false)
        loadNotices(true)
        loadAppConfig(true)
        loadUpdateInfo(false, false, false)
        loadServerList()
        handleIntentAction(requireActivity().intent)
        reportFirstConnect()
        uploadVpnLog()
        // Registration pairs with the unregister in onDestroy, not in onDestroyView.
        EventBus.getDefault().register(this)

        // The custom views get the fragment's disposable container so that their subscriptions are
        // disposed along with it.
        binding.btnVpnOperation.attach(disposable())
        binding.vpnConnectedView.attach(disposable())
        binding.homeBannerView.attach(disposable())
        binding.layoutTopContainer.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            onBannerLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        }
    }

    private fun initCustomerServiceText() {
        binding.includeDrawerLayout.menuCsStyle.text = requireContext().getString(R.string.menu_cs_intercom)
    }

    /**
     * STOPPED or CONNECTING shows the slow text in one color, and every other status shows the
     * fast text in another. For the line label, code "00" shows the auto-offline text when
     * stopped. When connected with "00", it shows the server name, or the auto-offline text if
     * that name is empty. Any other code always shows the server name.
     */
    private fun refreshVpnStatusText() {
        val message = ProxyServiceManager.getInstance().getVpnStatusInfo()
        if (message.status == VPNStatus.STOPPED || message.status == VPNStatus.CONNECTING) {
            binding.tvHomeSignalStrength.setTextColor(Color.parseColor("#FF5555"))
            binding.tvHomeSignalStrength.text = getString(R.string.network_speed_slow)
            binding.tvHomeNetworkSpeed.setTextColor(Color.parseColor("#FF5555"))
            binding.tvHomeNetworkSpeed.text = getString(R.string.network_speed_slow)
            if (message.selectedCountryCode == "00") {
                binding.tvHomeLine.text = getString(R.string.main_node_auto_offline)
            } else {
                binding.tvHomeLine.text = message.serverCountryName
            }
        } else {
            binding.tvHomeSignalStrength.setTextColor(Color.parseColor("#2AE100"))
            binding.tvHomeSignalStrength.text = getString(R.string.network_speed_fast)
            binding.tvHomeNetworkSpeed.setTextColor(Color.parseColor("#2AE100"))
            binding.tvHomeNetworkSpeed.text = getString(R.string.network_speed_fast)
            if (message.selectedCountryCode == "00") {
                if (Strings.isNullOrEmpty(message.serverCountryName)) {
                    binding.tvHomeLine.text = getString(R.string.main_node_auto_offline)
                } else {
                    binding.tvHomeLine.text = message.serverCountryName
                }
            } else {
                binding.tvHomeLine.text = message.serverCountryName
            }
        }
    }

    /**
     * Applies the level to LogConfig, relabels the drawer entry and sends a numeric level to the
     * service. "trace" maps to 0, "debug" to 1 and anything else to 2, which also clears the
     * logLevel field. The local Long shadows the field, so the field is written through
     * this.logLevel.
     */
    private fun setLogLevel(level: String?) {
        LogConfig.instance.setLevel(level)
        var levelText = requireContext().getString(R.string.menu_log)
        var colorText = ContextCompat.getColor(requireContext(), R.color.common_white)
        var logLevel = 2L
        when (level) {
            "trace" -> {
                this.logLevel = level
                levelText = "$levelText [Trace]"
                colorText = ContextCompat.getColor(requireContext(), R.color.common_white)
                logLevel = 0
            }
            "debug" -> {
                this.logLevel = level
                levelText = "$levelText [Debug]"
                colorText = ContextCompat.getColor(requireContext(), R.color.common_white)
                logLevel = 1
            }
            else -> {
                this.logLevel = null
            }
        }
        val logView = binding.includeDrawerLayout.tvUpLog
        logView.text = levelText
        logView.setTextColor(colorText)
        ProxyServiceManager.getInstance().setLogLevelAsync(logLevel)
    }

    /**
     * initView calls this non-forced and onStart calls it forced. Success goes to onConfigLoaded
     * and errors go to showError.
     */
    private fun loadConfig(force: Boolean) {
        val obi = ConfigUseCase.Request(force)
        val d = PresentManager.get().jobConfig().execute(obi)
            .subscribe({
                onConfigLoaded(it)
            }, {
                onConfigError(it)
            })
        d.bind(disposable())
    }

    private fun onConfigLoaded(response: ConfigUseCase.Response) {
        val level = response.logLevel
        // The log level is applied only when it is non-empty. The banner refresh happens on every
        // config load.
        if (level != null && !Strings.isNullOrEmpty(level)) {
            setLogLevel(level)
        }

        binding.homeBannerView.refresh()
    }

    private fun onConfigError(it: Throwable) {
        showError(it, false)
    }

    /**
     * Returns early while another tracked dialog is open. The dialog's show and dismiss listeners
     * keep dialogShowing in step with its visibility.
     */
    private fun showVpnModuleError() {
        if (dialogShowing) return
        if (isActive()) {
            val builder = AlertDialog.Builder(requireContext())
            builder.setCancelable(false)
            builder.setMessage(requireContext().resources.getString(R.string.dialog_desc_vpn_module))
            builder.setTitle(requireContext().resources.getString(R.string.dialog_title_error))
            builder.setPositiveButton(requireContext().resources.getString(R.string.dialog_btn_ok)) { it, which ->
            }
            builder.setOnDismissListener { dlg ->
                onVpnModuleErrorDismiss(dlg)
            }
            val dialog = builder.create()
            dialog.setOnShowListener {
                onVpnModuleErrorShow(it)
            }
            trackDialog(dialog)
            dialog.show()
            UiUtils.openDlgIfInCorrectAc(requireContext(), dialog)
        }
    }

    override fun contentView(): View {
        return binding.rlHomeGroup
    }

    /**
     * Success may show an announcement. Errors go to onAppConfigError.
     */
    private fun loadAppConfig(force: Boolean) {
        val obi = AppConfigUseCase.Request(force)
        val d = PresentManager.get().jobAppConfig().executeAsync(obi)
            .subscribe({
                onAppConfigLoaded(it)
            }, {
                onAppConfigError(it)
            })
        d.bind(disposable())
    }

    private fun onAppConfigLoaded(response: AppConfigUseCase.Response) {
        response.config.announcement?.let {
            showAnnouncement(it)
        }
    }

    private fun onAppConfigError(it: Throwable) {
        // A BaseException with code -44 triggers a forced reload. Other errors go to showError.
        if (it is BaseException && it.code == -44) {
            loadAppConfig(true)
        } else {
            showError(it, false)
        }
    }

    /**
     * When a log level is set, it is appended to the title, so "trace" gives the title followed by
     * "[trace]". The positive button starts the log upload.
     */
    private fun showLogDialog() {
        if (isActive()) {
            val builder = AlertDialog.Builder(requireContext())
            builder.setCancelable(false)
            builder.setTitle(resources.getString(R.string.dialog_title_log) + if (logLevel == null) "" else "[${logLevel}]")
            builder.setMessage(resources.getString(R.string.dialog_desc_log))
            builder.setPositiveButton(resources.getString(R.string.dialog_btn_log)) { d, which ->
                onLogUploadConfirm(d, which)
            }
            builder.setNegativeButton(resources.getString(R.string.dialog_btn_close)) { it, which ->
                it?.dismiss()
            }
            val dialog = builder.create()
            trackDialog(dialog)
            dialog.show()
            UiUtils.openDlgIfInCorrectAc(requireContext(), dialog)
        }
    }

    /**
     * Errors are swallowed, and success stores the urgent notice and redraws the banner and badge.
     */
    private fun loadNotices(force: Boolean) {
        val obi = NoticeListUseCase.Request(force)
        val d = PresentManager.get().jobNoticeList().execute(obi)
            .subscribe({
                onNoticesLoaded(it)
            }, {
            })
        d.bind(disposable())
    }

    private fun onNoticesLoaded(response: NoticeListUseCase.Response) {
        urgencyNotify = response.urgencyNotify
        refreshUpdateBanner()
        updateNotifyBadge(response.count)
    }

    /**
     * If the update URL contains the app's package name, ignoring case, a store dialog is shown.
     * Otherwise the update's own name and message appear with update and later buttons. Both paths
     * return early while dialogShowing is true.
     */
    private fun checkUpdate(update: UpdateInfo) {
        val packageName = requireContext().packageName
        if (update.url.contains(packageName, true)) {
            if (dialogShowing) return
            if (isActive()) {
                val builder = AlertDialog.Builder(requireContext())
                builder.setCancelable(false)
                builder.setTitle(requireContext().getString(R.string.dialog_title_tip))
                builder.setMessage(requireContext().getString(R.string.dialog_googleplay_upgrade_desc))
                builder.setPositiveButton(requireContext().getString(R.string.btn_go_google)) { it, which ->
                    onGooglePlayUpgradeConfirm(update, it, which)
                }
                builder.setOnDismissListener { dlg ->
                    onUpgradeDismiss(dlg)
                }
                val dialog = builder.create()
                dialog.setOnShowListener {
                    onUpgradeDialogShow(it)
                }
                trackDialog(dialog)
                dialog.show()
                UiUtils.openDlgIfInCorrectAc(requireContext(), dialog)
            }
        } else {
            if (dialogShowing) return
            if (isActive()) {
                val builder = AlertDialog.Builder(requireContext())
                builder.setCancelable(false)
                builder.setTitle(update.name)
                builder.setMessage(update.message)
                builder.setPositiveButton(requireContext().resources.getString(R.string.dialog_btn_update)) { it, which ->
                    onUpdateConfirm(update, it, which)
                }
                builder.setNegativeButton(requireContext().resources.getString(R.string.dialog_btn_update_later)) { it, which ->
                    onUpdateLater(it, which)
                }
                builder.setOnDismissListener { dlg ->
                    onUpdateDialogDismiss(dlg)
                }
                val dialog = builder.create()
                dialog.setOnShowListener {
                    onUpdateDialogShow(it)
                }
                trackDialog(dialog)
                dialog.show()
                UiUtils.openDlgIfInCorrectAc(requireContext(), dialog)
            }
        }
    }

    private fun onUpdateDialogDismiss(it: DialogInterface) {
        dialogShowing = false
    }

    private fun onUpdateDialogShow(it: DialogInterface) {
        dialogShowing = true
    }

    private fun onUpgradeDialogShow(it: DialogInterface) {
        dialogShowing = true
    }

    private fun onUpgradeDismiss(it: DialogInterface) {
        dialogShowing = false
    }

    private fun onUpdateLater(it: DialogInterface?, which: Int) {
        it?.dismiss()
    }

    /**
     * mainThread adds observeOn(main). isHeavyLoad is only passed on to a retry. checkUpdate
     * decides whether a result opens a dialog and whether a failure is shown. initView passes all
     * false, and the version tip passes (true, false, true).
     */
    private fun loadUpdateInfo(mainThread: Boolean, isHeavyLoad: Boolean, checkUpdate: Boolean) {
        val request = UpdateInfoUseCase.Request()
        var o = PresentManager.get().jobUpdateInfo().execute(request)
        if (mainThread) {
            o = o.observeOn(AndroidSchedulers.mainThread())
        }

        val d = o.doOnSubscribe {
            onUpdateInfoStart()
        }.doOnNext {
            onUpdateInfoNext(it)
        }.doOnError {
            onUpdateInfoError(it)
        }.subscribe({
            onUpdateInfoLoaded(checkUpdate, it)
        }, {
            onUpdateInfoFailed(checkUpdate, mainThread, isHeavyLoad, it)
        })
        d.bind(disposable())
    }

    private fun onUpdateInfoStart() {
        if (!loading) {
            loading = true
        }
    }

    private fun onUpdateInfoNext(it: Any?) {
        if (loading) {
            loading = false
        }
    }

    private fun onUpdateInfoError(it: Throwable) {
        if (loading) {
            loading = false
        }
    }

    private fun onUpdateInfoLoaded(shouldCheck: Boolean, response: UpdateInfoUseCase.Response) {
        val update = response.update
        ADFreeBaseApplication.storage.putBoolean("user_has_check_update", true)
        // Cache version update information
        val gsonBuilder = GsonBuilder()
        gsonBuilder.disableHtmlEscaping()
        ADFreeBaseApplication.storage.putString("app_version_updateInfo_v2", gsonBuilder.create().toJson(update))
        if (shouldCheck) {
            checkUpdate(update)
        }
        updateChecked = true
        refreshUpdateBanner()
        response.update.announcement?.let {
            showAnnouncement(it)
        }
    }

    /**
     * Failures stay silent unless checkUpdate was requested. The retry reissues the request with
     * the same three arguments.
     */
    private fun onUpdateInfoFailed(shouldCheck: Boolean, mainThread: Boolean, isHeavyLoad: Boolean, it: Throwable) {
        if (shouldCheck) {
            showError(it, true, resources.getString(R.string.toast_net_error), object : RetryCallback {
                override fun onRetry() {
                    loadUpdateInfo(mainThread, isHeavyLoad, shouldCheck)
                }
            })
        }
    }

    /**
     * A forced upgrade shows a non-cancelable dialog whose only button leads to the download. A
     * non-forced upgrade only turns on the version tip.
     */
    private fun showUpgradeDialog(force: Boolean, url: String) {
        if (force) {
            if (isActive()) {
                val builder = AlertDialog.Builder(requireContext())
                builder.setCancelable(false)
                builder.setTitle(requireContext().getString(R.string.dialog_title_tip))
                builder.setMessage(requireContext().getString(R.string.dialog_need_upgrade_desc))
                builder.setPositiveButton(requireContext().getString(R.string.btn_down_now)) { it, which ->
                    onDownloadConfirm(url, it, which)
                }

                val dialog = builder.create()
                trackDialog(dialog)
                dialog.show()
                UiUtils.openDlgIfInCorrectAc(requireContext(), dialog)
            }
        } else {
            updateChecked = true
            refreshUpdateBanner()
        }
    }

    /**
     * Only vpnRequestCode is handled. RESULT_OK continues to connect, and any other result counts
     * as a denial.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            vpnRequestCode -> {
                if (resultCode == Activity.RESULT_OK) {
                    onVpnPermissionResult(true)
                } else {
                    onVpnPermissionDenied()
                }
            }
        }
    }

    /**
     * Drawer items call toggleDrawer first, which closes the drawer because it is open when they
     * are tapped. The signal and speed tiles start a connect only when the status is STOPPED.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_drawer_back -> {
                binding.homeDrawerLayout.closeDrawer(binding.drawerSlideLayout)
            }
            R.id.close_update_tip -> {
                onTopCloseClick(v)
            }
            R.id.version_update_tip -> {
                loadUpdateInfo(true, false, true)
            }
            R.id.select_line -> {
                toggleDrawer()
                openSelectLine()
            }
            R.id.rate_app -> {
                toggleDrawer()
                IntentUtils.rate(requireContext())
            }
            R.id.ad_test -> {
                toggleDrawer()
                startActivitySafely(AdTestActivity::class.java)

            }
            R.id.fun_test -> {
                toggleDrawer()
                startActivitySafely(FunTestActivity::class.java)
            }
            R.id.linear_notification -> {
                toggleDrawer()
                startActivitySafely(NotifyActivity::class.java)
            }
            R.id.customer_online -> {
                openSupportChat()
            }
            R.id.upload_log -> {
                showLogDialog()
            }
            R.id.layout_home_signal_strength, R.id.layout_home_network_speed -> {
                val message = ProxyServiceManager.getInstance().getVpnStatusInfo()
                if (message.status == VPNStatus.STOPPED) {
                    onConnectButtonClicked()
                }
            }
            R.id.layout_home_line -> {
                openSelectLine()
            }
        }
    }

    /**
     * Starts the activity only if the intent resolves, and logs any launch exception instead of
     * letting it propagate.
     */
    private fun startActivitySafely(clazz: Class<*>) {
        val context = requireContext()
        val intent = Intent(context, clazz)
        if (intent.resolveActivity(context.packageManager) != null) {
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                AppLogger.log("HomeFragment", "startActivity Unexpected Exception caught: $e")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Assigns binding, which every other method reads, so this must run before initView.
        binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Drops the pending new-user tip post and leaves EventBus. Events can therefore still reach
     * the fragment between onDestroyView and onDestroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        mainHandler.removeCallbacksAndMessages(null)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Releases the banner and unregisters the two VPN views from their bus while the views are
     * being torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding.homeBannerView.destroy()
        binding.btnVpnOperation.unregisterBus()
        binding.vpnConnectedView.unregisterBus()
    }

    /**
     * Delivered on the main thread. Each branch casts the event to the subclass its type implies,
     * so a type paired with a different class throws ClassCastException.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(e: VpnEvent) {
        when {
            e.type == VpnEventType.ON_ACCOUNT_NAME_CHANGED -> {
                loadConfig(true)
            }
            e.type == VpnEventType.ON_VPN_PROXY_DEAL_FAILED -> {
                e as DealResultEvent
                handleVpnError(e.message, e.code, e.info)
            }
            e.type == VpnEventType.ON_APP_USER_COUNTRY_CHANGED -> {
                // A forced config reload happens only on the first country change. The persisted
                // flag suppresses all later ones.
                if (!ADFreeBaseApplication.storage.getBoolean("firstUploadArea", false)) {
                    loadConfig(true)
                    ADFreeBaseApplication.storage.putBoolean("firstUploadArea", true)
                }
            }
            e.type == VpnEventType.ON_VPN_PROXY_NEED_UPGRADE -> {
                e as UpgradeEvent
                showUpgradeDialog(e.force, e.url)
            }
            // A status change redraws the banner and status text and passes the event through
            // statusCallback.
            e.type == VpnEventType.ON_VPN_STATUS_CHANGED -> {
                e as ProxyEvent
                statusCallback.onEvent(e)
                refreshUpdateBanner()
                refreshVpnStatusText()
            }
            e.type == VpnEventType.ON_APP_INTERCOM_SUPPORT_CHANGED -> {
                binding.includeDrawerLayout.customerOnlineLayout.visibility =
                    if (!CurrentVPNStoreManager.getInstance().isSupportIntercom()) View.GONE else View.VISIBLE
            }
            // Stops the VPN, then for each item the stop emits, shows the connecting dialog, which
            // reconnects with AUTO style. Stop errors are swallowed.
            e.type == VpnEventType.ON_VPN_RECONNECT_BECAUSE_SAME_COUNTRY -> {
                val vpnProxyApi = ProxyServiceManager.getInstance()
                val d = vpnProxyApi.stopVpnAsync(VPNActionStopStyle.BUTTON)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        onReconnectStart(it)
                    }, {
                    })
                d.bind(disposable())
            }
        }
    }

    /**
     * Reconnect step. The connect with AUTO style is issued from the show listener, so it starts
     * only once the dialog is visible.
     */
    private fun onReconnectStart(it: Any?) {
        val dialog = VpnConnectingDialog(requireContext())
        dialog.setOnShowListener {
            ProxyServiceManager.getInstance().connectVpnAsync(VPNActionStartStyle.AUTO).subscribe({
            }, {
            })
        }
        dialog.show()
    }

    /**
     * Pauses the banner while the fragment is not in the foreground. onResume resumes it.
     */
    override fun onPause() {
        super.onPause()
        binding.homeBannerView.pause()
    }

    override fun onResume() {
        super.onResume()
        binding.homeBannerView.resume()
    }

    /**
     * Runs on every start, so together with initView the first display loads notices both forced
     * and non-forced, and config both forced and non-forced.
     */
    override fun onStart() {
        super.onStart()
        loadNotices(false)
        loadConfig(true)
    }

    /**
     * The progress overlay shows on subscribe and hides on the first item or an error. Success
     * goes to onUploadLogLoaded, and failure offers a retry.
     */
    private fun uploadLog() {
        val obi = UploadLogUseCase.Request()
        val d = PresentManager.get().jobUploadLog().executeAsync(obi)
            .doOnSubscribe {
                onUploadLogStart()
            }.doOnNext {
                onUploadLogNext()
            }.doOnError {
                onUploadLogError()
            }.subscribe({
                onUploadLogLoaded(it)
            }, {
                onUploadLogFailed(it)
            })
        d.bind(disposable())
    }

    /**
     * Shows the network-error message with a retry that runs the whole upload again.
     */
    private fun onUploadLogFailed(it: Throwable) {
        showError(it, true, resources.getString(R.string.toast_net_error), object : RetryCallback {
            override fun onRetry() {
                uploadLog()
            }
        })
    }

    /**
     * After the success toast, an announcement is shown if present, and a server-sent log level is
     * applied through setLogLevel.
     */
    private fun onUploadLogLoaded(response: UploadLogUseCase.Response) {
        showToast(requireContext().resources.getString(R.string.toast_log_success))
        response.announcement?.let {
            showAnnouncement(it)
        }
        response.logLevel?.let {
            setLogLevel(it)
        }
    }

    private fun onUploadLogError() {
        binding.flShowProgress.visibility = View.GONE
    }

    private fun onUploadLogNext() {
        binding.flShowProgress.visibility = View.GONE
    }

    private fun onUploadLogStart() {
        binding.flShowProgress.visibility = View.VISIBLE
    }

    /**
     * Shown when the button is pressed while the VPN is stopping. Its only button just closes it,
     * and its show and dismiss listeners keep dialogShowing in step.
     */
    private fun showConflictDialog() {
        if (dialogShowing) return
        if (isActive()) {
            val builder = AlertDialog.Builder(requireContext())
            builder.setCancelable(false)
            builder.setMessage(requireContext().resources.getString(R.string.dialog_desc_conflict))
            builder.setTitle(requireContext().resources.getString(R.string.dialog_title_tip))
            builder.setPositiveButton(requireContext().resources.getString(R.string.dialog_btn_got)) { it, which ->
            }
            builder.setOnDismissListener { dlg ->
                onConflictDismiss(dlg)
            }
            val dialog = builder.create()
            dialog.setOnShowListener {
                onConflictShow(it)
            }
            trackDialog(dialog)
            dialog.show()
            UiUtils.openDlgIfInCorrectAc(requireContext(), dialog)
        }
    }

    private fun onConflictShow(it: DialogInterface) {
        dialogShowing = true
    }

    private fun onConflictDismiss(it: DialogInterface) {
        dialogShowing = false
    }

    /**
     * A new intent delivered to the host is passed to handleIntentAction, so deep links also work
     * while the screen is already open.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntentAction(intent)
    }
}
