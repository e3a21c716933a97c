/*
 * Parses the VPN engine's error JSON with Gson into a code, a message and optional upgrade
 * details, and returns null instead of throwing.
 */
package app.vpn.model

import com.google.gson.Gson
import com.google.gson.JsonParseException

/**
 * The error JSON of a failed deal with the VPN engine:
 * {"code":110,"message":"...","data":{"detail":{"key":"1.0","url":"..."}}} (data only where the code has details).
 */
class ProxyErrorInfo(val code: Int, val message: String?, val data: Data?) {

    class Data(val detail: Detail?)

    /** For an upgrade error: [key] the client version the error is about, [url] where to get the upgrade. */
    class Detail(val key: String, val url: String)

    companion object {
        /** Null for a null, empty or malformed string. */
        @JvmStatic
        fun fromJson(json: String?): ProxyErrorInfo? {
            if (json.isNullOrEmpty()) return null
            return try {
                // Gson fills fields by name through reflection; keys missing from the JSON leave
                // code at 0 and message and data null.
                Gson().fromJson(json, ProxyErrorInfo::class.java)
            } catch (e: JsonParseException) {
                null
            }
        }
    }
}
