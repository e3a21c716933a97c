/*
 * Compares a server message id with the id stored in the app storage; only an id larger than the
 * stored one counts as new, and a null id never does.
 */
package com.valtavo.client.app.util

import android.content.Context
import com.valtavo.logic.core.application.ADFreeBaseApplication

/**
 * Server messages carried in the link info: which one this device has stored as seen.
 */
object MessageUtils {
    /**
     * Read by getLocalMessageId; until something is stored under it the read gives 0, so any
     * positive server id is new.
     */
    private const val KEY_LOCAL_MESSAGE_ID = "local_server_message_id"

    /** The id of the last server message stored on this device, 0 when none. */
    fun getLocalMessageId(ctx: Context): Long = ADFreeBaseApplication.storage.getLong(KEY_LOCAL_MESSAGE_ID, 0L)

    /** A server message is new when its id is greater than the stored one. */
    fun isNewMessage(serverId: Long?, localId: Long): Boolean = serverId != null && serverId > localId
}
