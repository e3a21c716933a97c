/*
 * Models the link info JSON with classes that Gson fills; parse is the only entry point.
 */
package com.valtavo.client.app.model

import com.google.gson.Gson
import com.google.gson.JsonParseException

/**
 * The link info JSON ProxyService reports for a connected session:
 * {"serverInfo":{"country":"us","name":"United States"},"serverMessage":{"messageId":1,"content":"..."}}
 * (serverMessage only when the server has a message).
 */
class VPNLinkInfo(val serverInfo: ServerInfo?, val serverMessage: ServerMessage?) {

    class ServerInfo(val country: String?, val name: String?)

    /** A message from the server; it is new to this device when its id is greater than the one stored. */
    class ServerMessage(val messageId: Long?, val content: String)

    companion object {
        /** Null for an empty or malformed string. */
        @JvmStatic
        fun parse(json: String): VPNLinkInfo? {
            // Empty text returns before Gson is called; the parameter type already rules out null.
            if (json.isEmpty()) return null
            return try {
                // Fields missing from the JSON stay null. messageId is a nullable Long, so an
                // absent id stays distinct from 0.
                Gson().fromJson(json, VPNLinkInfo::class.java)
            } catch (e: JsonParseException) {
                null
            }
        }
    }
}
