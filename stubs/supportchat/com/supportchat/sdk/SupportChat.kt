// Stand-in for the support-chat SDK (its service is not here): opening a chat reports that the
// service is not available here.
package com.supportchat.sdk

import android.content.Context

object SupportChat {
    const val NOT_AVAILABLE = "Support chat is not available here"

    /** Opens the chat ([showConversation]: straight into the conversation); [onResult] gets (opened, message). */
    fun open(ctx: Context, showConversation: Boolean, onResult: (Boolean, String) -> Unit) {
        onResult(false, NOT_AVAILABLE)
    }
}
