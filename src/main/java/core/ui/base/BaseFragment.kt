/*
 * Base fragment that runs initView from onViewCreated and owns the dialogs and disposables its
 * page creates. showError and showAnnouncement check isActive first, then build an AlertDialog,
 * register it with trackDialog and show it. onDestroy dismisses whatever is still showing and
 * clears the disposables.
 */
package core.ui.base

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.norroro.shield.wifi.R
import com.valtavo.logic.core.pages.base.AutoDisposable
import core.model.Announcement

/**
 * Base of the app's pages: [initView] runs once the view exists; dialogs and disposables registered
 * here go away with the fragment.
 */
abstract class BaseFragment : Fragment() {
    /**
     * Dialogs stay in this list until onDestroy, whether they have been dismissed or not.
     */
    private val dialogs = mutableListOf<Dialog>()
    private val disposables = AutoDisposable()

    abstract fun initView(view: View, savedInstanceState: Bundle?)

    /** The page's main content view. */
    abstract fun contentView(): View

    /** A new intent reached the hosting activity. */
    open fun onNewIntent(intent: Intent?) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view, savedInstanceState)
    }

    /** A toast; [duration] in ms, longer than 2 s gives a long toast. */
    fun showToast(msg: String?, duration: Int = 2000) {
        // Returns without a toast when there is no context or when msg is null or empty.
        val ctx = context ?: return
        if (msg.isNullOrEmpty()) return
        // A duration of 2000 or less gives a short toast; 2001 or more gives a long one.
        Toast.makeText(ctx, msg, if (duration > 2000) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    /**
     * Tells the user about [t] ([msg] first, else its message): a dialog with a retry button that
     * calls [callback] when [showRetry], else a toast.
     */
    fun showError(t: Throwable, showRetry: Boolean, msg: String? = null, callback: RetryCallback? = null) {
        if (!isActive()) return
        // Falls back from msg to the throwable's message, then to a generic string resource.
        val text = msg ?: t.message ?: getString(R.string.base_error_unknown)
        if (!showRetry) {
            showToast(text)
            return
        }
        // Because isActive has passed, the fragment is added, so requireContext finds a context
        // here.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_title_tip)
            .setMessage(text)
            .setPositiveButton(R.string.base_btn_retry) { d, _ ->
                d.dismiss()
                // The dialog is dismissed first, so the retry runs with this dialog already
                // closed.
                callback?.onRetry()
            }
            .setNegativeButton(R.string.dialog_btn_cancel) { d, _ -> d.dismiss() }
            .create()
        trackDialog(dialog)
        dialog.show()
    }

    /** True while the fragment is attached to a live activity. */
    fun isActive(): Boolean {
        val a = activity ?: return false
        // A finishing or destroyed activity counts as inactive even while the fragment is still
        // added.
        return isAdded && !isRemoving && !isDetached && !a.isFinishing && !a.isDestroyed
    }

    /** [d] is dismissed when the fragment is destroyed. */
    fun trackDialog(d: Dialog) {
        dialogs.add(d)
    }

    /** Disposables of this fragment, cleared when it is destroyed. */
    fun disposable(): AutoDisposable = disposables

    fun showAnnouncement(a: Announcement) {
        if (!isActive()) return
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(a.title)
            .setMessage(a.message)
            .setPositiveButton(R.string.dialog_btn_ok) { d, _ -> d.dismiss() }
            .create()
        trackDialog(dialog)
        dialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only dialogs still showing are dismissed; the list is then emptied so the fragment holds
        // no more dialogs.
        dialogs.forEach { if (it.isShowing) it.dismiss() }
        dialogs.clear()
        disposables.clear()
    }
}
