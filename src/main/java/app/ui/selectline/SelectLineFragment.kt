/*
 * Hosts a three-column grid of country lines, plus labels for the chosen line and the network
 * mode. initView wires the toolbar, grid and buttons, handles any deep link in the launching
 * intent, and starts a load that runs the network mode request first and then the line list
 * request, filling the list it shares with the adapter. A tile click goes from the adapter to
 * onLineSelected. That method refuses while the VPN is connecting or stopping; otherwise it moves
 * the selection, saves the code and refreshes the label. The mode dialog's confirmed choice is
 * applied only when it differs from the stored mode.
 */
package app.ui.selectline

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.binding.FragmentSelectLineBinding
import com.norroro.shield.wifi.R
import com.valtavo.logic.core.bean.VPNStatus
import com.valtavo.logic.core.bean.exception.BaseException
import com.valtavo.logic.core.pages.base.BaseSwipeBackActivity
import io.reactivex.rxjava3.disposables.Disposable
import vpnlib.model.LineListResult
import vpnlib.location.FlagResolver
import core.proxy.PresentManager
import com.valtavo.client.app.manager.CurrentVPNStoreManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.vpn.proxy.ProxyServiceManager
import vpnlib.proxy.request.LineListRequest
import vpnlib.proxy.request.NetworkModeRequest
import core.ui.base.BaseFragment
import core.ui.base.bind
import core.ui.base.RetryCallback
import app.core.base.common.util.LogRecorder
import vpnlib.util.DimenUtils
import core.util.SupportHelper
import java.net.HttpURLConnection

/**
 * Fragment that shows a list of lines.
 */
class SelectLineFragment : BaseFragment(),
    LineListAdapter.OnLineSelectListener,
    SwipeRefreshLayout.OnRefreshListener
{

    private lateinit var binding: FragmentSelectLineBinding
    // The same list instance is handed to the adapter, so it is changed in place rather than
    // reassigned.
    private val lines: MutableList<String> = mutableListOf()
    private lateinit var adapter: LineListAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentSelectLineBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        System.currentTimeMillis()

        // The cast throws if the fragment is hosted by any other activity type.
        val activity = requireActivity() as BaseSwipeBackActivity
        activity.setSupportActionBar(binding.selectLineToolbar)
        val actionBar = activity.supportActionBar
        actionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            // The action bar gets 4dp of elevation, converted to pixels.
            elevation = DimenUtils.dp2px(requireContext(), 4f)
        }
        context?.let {
            binding.selectLineToolbar.setTitleTextAppearance(it, R.style.Toolbar_TextTitle)
        }
        // Back navigation finishes the whole activity, not just this fragment.
        binding.selectLineToolbar.setNavigationOnClickListener(::onBackClick)

        DimenUtils.setupWindow(requireActivity())

        // Setup RecyclerView
        adapter = LineListAdapter(requireContext(), lines)
        adapter.setOnLineSelectListener(this)

        binding.selectLineRv.setHasFixedSize(true)
        val spacingDecoration = LineSpacingDecoration(requireContext())
        binding.selectLineRv.addItemDecoration(spacingDecoration)
        val anim = DefaultItemAnimator()
        binding.selectLineRv.itemAnimator = anim
        // Three columns, with LineSpacingDecoration splitting the horizontal gap between
        // neighbours.
        binding.selectLineRv.layoutManager = GridLayoutManager(requireContext(), 3)
        binding.selectLineRv.adapter = adapter

        binding.selectLineRefresh.setOnRefreshListener(this)
        binding.tvNetworkMode.setOnClickListener(::onModeButtonClick)

        // Refresh displayed selected lines
        updateSelectedLabel()

        // Show current mode
        val isSmart = !CurrentVPNStoreManager.getInstance().isGlobalMode()
        // The store keeps a global flag, so smart mode is its negation.
        updateModeLabel(isSmart)

        // Handle the data of the launching intent
        handleIntent(requireActivity().intent)

        // Load line list
        loadLines(initial = true, isPull = false, useCache = false)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // Nothing happens without an intent or without a data URI.
        val data = intent?.data ?: return
        val target = data.getQueryParameter("jump")

        if (data.getBooleanQueryParameter("upgrade", false)) {
            (requireActivity() as BaseSwipeBackActivity).showLogin()
        }
        if (data.getBooleanQueryParameter("open", false)) {
            SupportHelper.openChat(requireContext(), true)
        }

        // Possibly open a web link
        if (!TextUtils.isEmpty(target) && target!!.startsWith("http", true)) {
            val openIntent = Intent(Intent.ACTION_VIEW, Uri.parse(target))
            val pm = requireContext().packageManager
            // Skips the launch when no installed activity can handle the link.
            if (openIntent.resolveActivity(pm) != null) {
                try {
                    requireContext().startActivity(openIntent)
                } catch (e: Exception) {
                    LogRecorder.record("startActivity Unexpected Exception caught: $e")
                }
            }
        }
        // Clear used Intent data
        intent.data = null
    }

    override fun onRefresh() {
        // Pull-to-refresh shows the spinner and allows cached responses, unlike the first load.
        loadLines(initial = false, isPull = true, useCache = true)
    }

    private fun onBackClick(v: View) {
        requireActivity().finish()
    }

    private fun onModeButtonClick(v: View) {
        showModeDialog()
    }

    private fun showModeDialog() {
        val dialog = NetworkModeDialog(requireContext(), object : NetworkModeDialog.NetworkModeListener {
            override fun onModeChanged(isGlobal: Boolean) {
                // isGlobal == false means "Smart" was chosen
                switchNetworkMode(!isGlobal)
            }
        })
        dialog.show()
    }

    private fun updateSelectedLabel() {
        val currentCode = CurrentVPNStoreManager.getInstance().getSelectedCountryCode()
        // The code "00" is shown with the automatic-line label instead of a country name.
        val readableName = if (currentCode == "00") {
            getString(R.string.main_node_auto_offline)
        } else {
            FlagResolver.countryName(requireContext(), currentCode)
        }
        val label = String.format(getString(R.string.current_selected), readableName)
        binding.tvSelectedCountry.text = label
    }

    private fun updateModeLabel(smartMode: Boolean) {
        binding.tvNetworkMode.text = if (smartMode) {
            getString(R.string.loc_opt_smart)
        } else {
            getString(R.string.loc_opt_global)
        }
    }

    private fun switchNetworkMode(smart: Boolean) {
        // Only do something if the mode actually changes
        if (smart && !CurrentVPNStoreManager.getInstance().isGlobalMode()) return
        // Example: smart=true while the store is not global means nothing changes, so both guards
        // return and the branch below runs only for a real switch.
        if (!smart && CurrentVPNStoreManager.getInstance().isGlobalMode()) return

        if (!CurrentVPNStoreManager.getInstance().isGlobalMode()) {
            // Currently Smart => switch to Global
            CurrentVPNStoreManager.getInstance().setGlobalMode(true, true)
            updateModeLabel(false)
        } else {
            // Currently Global => switch to Smart
            CurrentVPNStoreManager.getInstance().setGlobalMode(false, true)
            updateModeLabel(true)
        }
    }

    /**
     * Load the list of lines. 'useCache' is passed on to both requests.
     */
    private fun loadLines(initial: Boolean, isPull: Boolean, useCache: Boolean) {
        // The mode request's result is discarded; it only has to finish before flatMap subscribes
        // the line list request, and an error from it skips the list request.
        val container = PresentManager.get()
        val modeObservable = container.networkModeRequest().execute(NetworkModeRequest.Params(useCache))
            .flatMap { _ ->
                container.lineListRequest().observe(LineListRequest.Params(useCache))
            }

        // Apply the scheduler only on the first load
        val chosenObservable = if (initial) {
            // Without observeOn, the doOn and subscribe callbacks run on whichever thread the
            // upstream emits on.
            modeObservable.observeOn(AndroidSchedulers.mainThread())
        } else {
            modeObservable
        }

        val disposable = chosenObservable
            .doOnSubscribe { startRefreshing(isPull, it) }
            .doOnNext { stopRefreshOnSuccess(isPull, it) }
            .doOnError { stopRefreshOnError(isPull, it) }
            .subscribe(
                { response -> applyLineList(response) },
                { error -> handleLoadError(initial, isPull, useCache, error) }
            )

        disposable.bind(disposable())
    }

    private fun startRefreshing(isPull: Boolean, sub: Disposable) {
        // Only pull loads touch the spinner, so the first load shows none.
        if (isPull) {
            binding.selectLineRefresh.isRefreshing = true
        }
    }

    private fun stopRefreshOnSuccess(isPull: Boolean, response: LineListRequest.Response) {
        if (isPull && binding.selectLineRefresh.isRefreshing) {
            binding.selectLineRefresh.isRefreshing = false
        }
    }

    private fun stopRefreshOnError(isPull: Boolean, error: Throwable) {
        if (isPull && binding.selectLineRefresh.isRefreshing) {
            binding.selectLineRefresh.isRefreshing = false
        }
    }

    private fun applyLineList(response: LineListRequest.Response) {
        // Update local
        updateLineList(response.lineList())

        // Pass on the version info if present
        val verInfo = response.lineList().versionInfo()
        // Without version info, only the list is updated.
        if (verInfo != null) {
            showAnnouncement(verInfo)
        }
    }

    // Runs after doOnError has already stopped any pull spinner; on a 304 the current list simply
    // stays shown.
    private fun handleLoadError(initial: Boolean, isPull: Boolean, useCache: Boolean, error: Throwable) {
        // If 304 => ignore
        if (error is BaseException && error.code == HttpURLConnection.HTTP_NOT_MODIFIED) return

        // Otherwise, show error with "retry"
        showError(error, true, null, object : RetryCallback {
            override fun onRetry() {
                // A retry repeats the same arguments, so a retried first load still observes on
                // the main thread.
                loadLines(initial, isPull, useCache)
            }
        })
    }

    private fun updateLineList(result: LineListResult) {
        // Cleared and refilled in place so the adapter's reference stays valid.
        lines.clear()
        lines.addAll(result.lines())
        // Flags are kept per position, so the new list starts without any.
        adapter.setCheckedStates(hashMapOf())
        // A full rebind follows, and getItemCount refills the empty flag map with false for each
        // new position.
        adapter.notifyDataSetChanged()

        // Refresh the selected line label
        updateSelectedLabel()
    }

    override fun contentView(): View {
        // Returns the root container, not binding.root.
        return binding.rootContainer
    }

    /**
     * Handles a click on a line that is not selected yet.
     */
    override fun onLineSelected(countryCode: String, position: Int, isSelected: Boolean) {
        // The adapter sends this callback only for unselected tiles, so isSelected is false here.
        val status = ProxyServiceManager.getInstance().getVpnStatusInfo().status
        if (status == VPNStatus.CONNECTING || status == VPNStatus.STOPPING) {
            // Show conflict message
            val conflictMsg = resources.getString(R.string.dialog_desc_conflict)
            // While the VPN is connecting or stopping, the selection, the stored code and the
            // label all stay unchanged.
            showToast(conflictMsg, 3000)
            return
        }
        // Update adapter
        adapter.selectItem(position, isSelected)
        // Save the new code
        CurrentVPNStoreManager.getInstance().setSelectedCountryCode(countryCode, true)
        // Runs after the store update so the label reads the newly saved code.
        updateSelectedLabel()
    }
}
