/*
 * onCreate sets the optional layout and then calls initFragment. onNewIntent stores the new intent
 * as the activity's intent before handing it to handleNewIntent. The class also queues APK update
 * downloads through DownloadManager, recording the download id and target path in DownloadStore.
 * It starts sign-in and shows short tips as toasts. Dialogs registered with addDialog and the
 * subscriptions in compositeDisposable are released in onDestroy, before super.
 */
package com.valtavo.logic.core.pages.base

import android.app.Dialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.webkit.URLUtil
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.core.base.common.util.DownloadStore
import app.core.base.common.util.LogRecorder
import com.signin.sdk.SignInClient
import core.model.UpdateInfo
import java.io.File

/**
 * Base of the app's activities: sets the layout of [getLayoutId], then [initFragment]; forwards new
 * intents to [handleNewIntent]; dialogs and disposables added here go away with the activity.
 */
open class BaseSwipeBackActivity : AppCompatActivity() {
    private val dialogs = mutableListOf<Dialog>()
    val compositeDisposable: AutoDisposable = AutoDisposable()

    open fun getLayoutId(): Int? = null

    open fun initFragment(savedInstanceState: Bundle?) {}

    open fun handleNewIntent(intent: Intent?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A subclass that returns null must set its own content, e.g. in initFragment.
        getLayoutId()?.let { setContentView(it) }
        initFragment(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent comes first, so getIntent inside handleNewIntent and in later lifecycle calls
        // returns the new intent.
        setIntent(intent)
        handleNewIntent(intent)
    }

    /**
     * Downloads the new APK at [update]'s url into the app's Downloads folder; the completion
     * broadcast installs it.
     */
    fun showUpdate(update: UpdateInfo) {
        // The file name is guessed from the url, with the APK MIME type as a hint. The same name
        // is used for the download destination and for the stored path, so the two match.
        val fileName = URLUtil.guessFileName(update.url, null, MIME_APK)
        val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        val request = DownloadManager.Request(Uri.parse(update.url))
            .setTitle(update.name ?: fileName)
            .setMimeType(MIME_APK)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName)
        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val id = manager.enqueue(request)
        // The id and path are stored so that whatever handles the completion can find the file by
        // its download id.
        val store = DownloadStore.instance.state()
        store.setDownloadId(id)
        store.putPath(id, File(dir, fileName).absolutePath)
        LogRecorder.record("update download $id started: ${update.url}")
    }

    /** Starts the sign-in; its outcome message is shown when it did not sign in. */
    fun showLogin() {
        SignInClient.signIn(this) { ok, message ->
            if (!ok) showTopTip(message, null, false)
        }
    }

    /** True while the activity is neither finishing nor destroyed. */
    fun isPageActive(): Boolean = !isFinishing && !isDestroyed

    /** A short message over the page; [duration] in ms, longer than 2 s gives a long toast. */
    fun showTopTip(message: String?, duration: Int?, highlight: Boolean) {
        if (message.isNullOrEmpty()) return
        // E.g. a duration of 3000 gives a long toast, while 2000 or null gives a short one;
        // highlight does not change the toast.
        val length = if ((duration ?: 0) > 2000) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        Toast.makeText(this, message, length).show()
    }

    /** [d] is dismissed when the activity is destroyed. */
    fun addDialog(d: Dialog) {
        dialogs.add(d)
    }

    override fun onDestroy() {
        // Only dialogs still showing are dismissed; the list is then emptied so the activity holds
        // no references after destruction.
        dialogs.forEach { if (it.isShowing) it.dismiss() }
        dialogs.clear()
        compositeDisposable.clear()
        super.onDestroy()
    }

    companion object {
        private const val MIME_APK = "application/vnd.android.package-archive"
    }
}
