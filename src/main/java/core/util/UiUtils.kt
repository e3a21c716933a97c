/*
 * Window helpers for pages. One fits a shown dialog to the screen width, one makes the status bar
 * transparent with dark icons, and one gives the drawer width as 80% of the screen, e.g. 864 px on
 * a screen 1080 px wide.
 */
package core.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.WindowManager
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity

object UiUtils {
    /**
     * Called after a dialog is shown: when it belongs to a live activity, its width is fitted to
     * the screen.
     */
    fun openDlgIfInCorrectAc(ctx: Context, dialog: Dialog) {
        // A dialog of a finishing or destroyed activity is left as it is; a context that is not an
        // activity always passes this check.
        if (ctx is Activity && (ctx.isFinishing || ctx.isDestroyed)) return
        // A dialog that has no window has nothing to size.
        val window = dialog.window ?: return
        val params = window.attributes
        // 85% of the screen width, e.g. a screen 1080 px wide gives 918 px, while the height
        // follows the content.
        params.width = (ctx.resources.displayMetrics.widthPixels * 0.85f).toInt()
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = params
    }

    /** A transparent status bar with dark icons over the page. */
    fun initStatusBar(a: FragmentActivity) {
        val window = a.window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        // A light status bar appearance means the icons are drawn dark so they show over the
        // transparent bar.
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
    }

    /** The drawer takes 80% of the screen width. */
    fun getDrawerWidth(ctx: Context): Int = (ctx.resources.displayMetrics.widthPixels * 0.8f).toInt()
}
