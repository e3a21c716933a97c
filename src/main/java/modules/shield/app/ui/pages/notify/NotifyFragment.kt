/*
 * Notice list page. initView sets up the toolbar, the list and pull-to-refresh, then loads notices
 * without forcing a reload. Each load refills the notices list that the adapter reads, and it does
 * so on the subscriber's callback just before notifyDataSetChanged. Tapping a row opens the notice
 * and reports it read; on success the list reloads with force so the unread mark clears. Every
 * subscription is bound to the fragment's disposables.
 */
package modules.shield.app.ui.pages.notify

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.binding.FragmentNotifyBinding
import com.valtavo.logic.core.pages.base.BaseSwipeBackActivity
import core.model.NoticeList
import core.proxy.PresentManager
import core.proxy.usecase.NoticeListUseCase
import core.proxy.usecase.ReadNoticeUseCase
import core.ui.base.BaseFragment
import core.ui.base.RetryCallback
import core.ui.base.bind
import core.util.SupportHelper

/**
 * Lists the notices of the backend. A tap opens the notice and marks it read.
 */
class NotifyFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    private lateinit var binding: FragmentNotifyBinding
    /**
     * The adapter receives this same list instance, so the list is refilled in place and never
     * reassigned.
     */
    private val notices: MutableList<NoticeList.NoticeInfo> = mutableListOf()
    private lateinit var adapter: NotifyListAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentNotifyBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        val activity = requireActivity() as BaseSwipeBackActivity
        activity.setSupportActionBar(binding.notifyPageToolbar)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.notifyPageToolbar.setNavigationOnClickListener { requireActivity().finish() }

        adapter = NotifyListAdapter(notices, ::onNoticeClick)
        binding.recyclerviewNotify.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerviewNotify.adapter = adapter
        binding.refreshNotifyList.setOnRefreshListener(this)

        // The first load passes force = false; only pull-to-refresh and the reload after a read
        // pass true.
        loadNotices(false)
    }

    override fun onRefresh() {
        loadNotices(true)
    }

    override fun contentView(): View {
        return binding.rootContentLayout
    }

    private fun loadNotices(force: Boolean) {
        val d = PresentManager.get().jobNoticeList().execute(NoticeListUseCase.Request(force))
            .subscribe({
                onNoticesLoaded(it)
            }, {
                onLoadError(force, it)
            })
        d.bind(disposable())
    }

    private fun onNoticesLoaded(response: NoticeListUseCase.Response) {
        // Both success and error stop the refresh spinner, otherwise it would keep spinning after
        // a pull.
        binding.refreshNotifyList.isRefreshing = false
        notices.clear()
        notices.addAll(response.notices)
        adapter.notifyDataSetChanged()
        // The empty view shows only when the reply held no notices.
        binding.linearNoData.visibility = if (notices.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun onLoadError(force: Boolean, t: Throwable) {
        binding.refreshNotifyList.isRefreshing = false
        // On error the rows already shown stay, and the empty view shows only if there were none.
        binding.linearNoData.visibility = if (notices.isEmpty()) View.VISIBLE else View.GONE
        // The retry repeats the same kind of load, e.g. a failed pull-to-refresh retries with
        // force = true.
        showError(t, true, null, object : RetryCallback {
            override fun onRetry() {
                loadNotices(force)
            }
        })
    }

    private fun onNoticeClick(notice: NoticeList.NoticeInfo) {
        // The notice is opened before, and regardless of, the read report.
        SupportHelper.handleNotice(requireContext(), notice)
        val d = PresentManager.get().jobReadNotice().execute(ReadNoticeUseCase.Request(notice.id))
            .subscribe({
                // Reloaded from the backend so the notice shows as read.
                loadNotices(true)
            }, {
                // A failed read report shows an error without a retry and leaves the list as it
                // was.
                showError(it, false)
            })
        d.bind(disposable())
    }
}
