/*
 * Opens store pages with ACTION_VIEW intents, first checking that some activity can handle each
 * one; rate() relies on that false result to fall back from the store app to the store's web page.
 */
package core.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object IntentUtils {
    /** Opens [url] (market:// or an https store page); false when nothing can open it. */
    fun openStore(ctx: Context, url: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // NEW_TASK lets a non-activity context, such as the application, start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // startActivity would throw when no activity resolves, so the caller gets false instead.
        if (intent.resolveActivity(ctx.packageManager) == null) return false
        ctx.startActivity(intent)
        return true
    }

    /** Opens this app's store page to rate it: the store app, else the store's web page. */
    fun rate(ctx: Context) {
        val id = ctx.packageName
        if (!openStore(ctx, "market://details?id=$id")) {
            openStore(ctx, "https://play.google.com/store/apps/details?id=$id")
        }
    }
}
