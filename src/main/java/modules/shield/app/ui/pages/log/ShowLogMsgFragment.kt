/*
 * Log viewer page. onCreateView inflates the layout. initView then makes the toolbar the
 * activity's action bar and reads the recorded log off the main thread, showing it in a scrolling
 * text view. The read is bound to the fragment's disposables, so it ends together with the page. A
 * failed read goes to showError without a retry.
 */
package modules.shield.app.ui.pages.log

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.core.base.common.util.LogRecorder
import com.norroro.shield.wifi.R
import com.valtavo.logic.core.pages.base.BaseSwipeBackActivity
import core.ui.base.BaseFragment
import core.ui.base.bind
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Shows the recorded log, oldest line first, scrolled to the newest at the bottom.
 */
class ShowLogMsgFragment : BaseFragment() {

    /**
     * Kept so that contentView() can return the inflated layout.
     */
    private lateinit var rootView: View
    private lateinit var scrollView: ScrollView
    private lateinit var logView: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_show_log, container, false)
        return rootView
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        scrollView = view.findViewById(R.id.scroll_log)
        logView = view.findViewById(R.id.tv_log_content)
        val toolbar: Toolbar = view.findViewById(R.id.log_page_toolbar)
        // The host must be a BaseSwipeBackActivity; any other activity makes this cast throw.
        val activity = requireActivity() as BaseSwipeBackActivity
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The up arrow finishes the whole activity rather than popping the fragment.
        toolbar.setNavigationOnClickListener { requireActivity().finish() }

        // fromCallable runs readLog on the io scheduler, and the text comes back on the main
        // thread because views may only be touched there.
        val d = Observable.fromCallable { LogRecorder.readLog() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                showLog(it)
            }, {
                showError(it, false)
            })
        d.bind(disposable())
    }

    private fun showLog(text: String) {
        logView.text = text
        // Posted so the scroll runs after the new text is laid out; scrolling at once would use
        // the old content height.
        scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
    }

    override fun contentView(): View {
        return rootView
    }
}
