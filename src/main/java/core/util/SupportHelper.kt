/*
 * Carries out support actions for the UI: it opens the support chat and shows a toast with the
 * returned message when the chat cannot open, and it acts on a tapped notice. A notice with a link
 * is viewed through ACTION_VIEW, and a notice without one shows its title and content in a dialog
 * with an OK button. Nothing is returned, so every path ends in a visible action or does nothing.
 */
package core.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.norroro.shield.wifi.R
import com.supportchat.sdk.SupportChat
import core.model.NoticeList

object SupportHelper {
    /** Opens the support chat; when it cannot open, its message is shown. */
    fun openChat(ctx: Context, showConversation: Boolean) {
        SupportChat.open(ctx, showConversation) { opened, message ->
            if (!opened) Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
        }
    }

    /** Opens the notice's link, or shows its text when it has none. */
    fun handleNotice(ctx: Context, notice: NoticeList.NoticeInfo) {
        val url = notice.url
        // An empty url counts like null, so such a notice shows the dialog.
        if (!url.isNullOrEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A link that no installed app can open is skipped without a message, because
            // startActivity would throw on it.
            if (intent.resolveActivity(ctx.packageManager) != null) {
                ctx.startActivity(intent)
            }
        } else {
            AlertDialog.Builder(ctx)
                .setTitle(notice.title)
                .setMessage(notice.content)
                .setPositiveButton(R.string.dialog_btn_ok, null)
                .show()
        }
    }
}
