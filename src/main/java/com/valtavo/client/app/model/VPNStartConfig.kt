/*
 * Converts a session's start settings to JSON with Gson and back, and fromJson returns null rather
 * than throwing on bad input.
 */
package com.valtavo.client.app.model

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.valtavo.logic.core.bean.VPNActionStartStyle

/**
 * What a VPN session was started with; ProxyService keeps it as JSON so that the app side can adopt
 * it when it binds to a running session.
 */
class VPNStartConfig(
    val startStyle: VPNActionStartStyle?,
    val extraInfo: String?,
    val isSmartMode: Boolean,
    val serverConfig: String?,
    val protocol: String?,
    val countryCode: String?,
    val configTimestamp: Long
) {
    /**
     * Gson writes every property under its field name, and fromJson reads the same names, so
     * renaming a property stops earlier saved JSON from mapping onto it.
     */
    fun toJson(): String = Gson().toJson(this)

    companion object {
        /** Null for a null, empty or malformed string. */
        @JvmStatic
        fun fromJson(json: String?): VPNStartConfig? {
            if (json.isNullOrEmpty()) return null
            return try {
                Gson().fromJson(json, VPNStartConfig::class.java)
            } catch (e: JsonParseException) {
                null
            }
        }
    }
}
