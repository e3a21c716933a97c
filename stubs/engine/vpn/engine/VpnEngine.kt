// Stand-in for the VPN protocol SDK ("falcon") and the remote VPN servers it talks to, which cannot be
// had here. ProxyService drives it: start() picks a server from the server config and "connects" (the
// outcome is computed from the config), keepAlive() is the once-a-second keep-alive, stop() ends the
// session. It counts the bytes it moves: the handshake it sends and the link info it receives on each
// connect, plus KEEP_ALIVE_BYTES each way per keepAlive() (ProxyService calls it once a second while
// connected, so a connected session shows a small steady traffic).
//
// Server config JSON (the backend stand-in serves it at its server-config endpoint; the app passes it
// to ProxyService as VPNStartConfig.serverConfig):
// {
//   "protocol": "falcon",
//   "aliveLimitSeconds": 1800,            seconds a session may stay connected (ProxyService counts
//                                         them down; ads extend them); required
//   "minVersionCode": 0,                  an app whose version code is below it gets error 110
//   "upgradeUrl": "...",                  error 110's detail url
//   "blockedCountries": ["kp"],           a user in one of these countries connects with
//                                         isNotSupportCountry = true, and the server then drops him
//   "account": {"status": "active"},      "refused" -> error 100, "expired" -> error 102
//   "servers": [{"country": "us", "name": "United States", "status": "online"}],
//                                         country "00" picks the first "online" server; a server
//                                         that is not "online" ("maintenance") or missing -> error 107
//   "message": {"messageId": 1, "content": "..."}
//                                         optional; copied into the link info as serverMessage;
//                                         messageId is a number (a message is new to a device when
//                                         its id is greater than the one the device stored)
// }
// Link info JSON (on connect): {"serverInfo":{"country":"us","name":"United States"},
//                               "serverMessage":{"messageId":1,"content":"..."}}  (serverMessage only
//                               when the config has a message)
// Error JSON (on failure): {"code":N,"message":"...","data":{"detail":{"key":"<the app's version name>",
//                          "url":"<upgradeUrl>"}}}  (data only for 110); a missing or malformed server
//                          config gives 103.
package vpn.engine

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.atomic.AtomicLong

class VpnEngine(private val appVersionCode: Int, private val appVersionName: String) {

    interface Listener {
        fun onConnected(linkInfo: String, isNotSupportCountry: Boolean)
        fun onFailed(code: Int, errorJson: String)
    }

    private val sent = AtomicLong()
    private val received = AtomicLong()

    @Volatile
    var isRunning = false
        private set

    @Volatile
    private var gid: String? = null

    @Volatile
    private var rid: String? = null

    /** The account the next handshakes are made for. */
    fun updateAccount(gid: String?, rid: String?) {
        this.gid = gid
        this.rid = rid
    }

    /**
     * Connects to the server for [countryCode] ("00" = automatic). While a session runs this moves it
     * to the new server and keeps the byte counts; otherwise it starts a new session from zero.
     */
    @Synchronized
    fun start(serverConfigJson: String?, countryCode: String?, userCountry: String?, isSmartMode: Boolean, listener: Listener) {
        if (!isRunning) {
            sent.set(0L)
            received.set(0L)
        }
        val config = parse(serverConfigJson)
        if (config == null) {
            fail(listener, CODE_NET_ERROR, "no usable server config", null)
            return
        }
        if (number(config, "minVersionCode") > appVersionCode) {
            val detail = JsonObject()
            detail.addProperty("key", appVersionName)
            detail.addProperty("url", text(config, "upgradeUrl") ?: "")
            fail(listener, CODE_NEED_UPGRADE, "app version $appVersionName ($appVersionCode) is no longer supported", detail)
            return
        }
        when (text(obj(config, "account"), "status")) {
            "refused" -> {
                fail(listener, CODE_ACCOUNT_REFUSED, "account refused", null)
                return
            }
            "expired" -> {
                fail(listener, CODE_ACCOUNT_EXPIRED, "account expired", null)
                return
            }
        }
        val servers = (config.get("servers")?.takeIf { it.isJsonArray }?.asJsonArray ?: emptyList<JsonElement>())
            .filter { it.isJsonObject }.map { it.asJsonObject }
        val server = if (countryCode.isNullOrEmpty() || countryCode == AUTO) {
            servers.firstOrNull { text(it, "status") == STATUS_ONLINE }
        } else {
            servers.firstOrNull { text(it, "country").equals(countryCode, true) }
        }
        if (server == null || text(server, "status") != STATUS_ONLINE) {
            val what = if (server == null) "no server online for $countryCode" else "server ${text(server, "country")} is under ${text(server, "status")}"
            fail(listener, CODE_SERVER_UNAVAILABLE, what, null)
            return
        }
        val handshake = JsonObject()
        handshake.addProperty("protocol", text(config, "protocol"))
        handshake.addProperty("country", text(server, "country"))
        handshake.addProperty("smart", isSmartMode)
        handshake.addProperty("gid", gid)
        handshake.addProperty("rid", rid)
        val serverInfo = JsonObject()
        serverInfo.addProperty("country", text(server, "country"))
        serverInfo.addProperty("name", text(server, "name"))
        val linkInfo = JsonObject()
        linkInfo.add("serverInfo", serverInfo)
        val message = config.get("message")
        if (message != null && message.isJsonObject) {
            linkInfo.add("serverMessage", message)
        }
        val linkInfoJson = linkInfo.toString()
        sent.addAndGet(handshake.toString().toByteArray().size.toLong())
        received.addAndGet(linkInfoJson.toByteArray().size.toLong())
        isRunning = true
        val blocked = config.get("blockedCountries")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.any { it.isJsonPrimitive && it.asString.equals(userCountry, true) } == true
        listener.onConnected(linkInfoJson, blocked)
    }

    /** One second of keep-alive traffic on a running session. */
    fun keepAlive() {
        if (isRunning) {
            sent.addAndGet(KEEP_ALIVE_BYTES)
            received.addAndGet(KEEP_ALIVE_BYTES)
        }
    }

    @Synchronized
    fun stop() {
        isRunning = false
    }

    fun sentBytes(): Long = sent.get()

    fun receivedBytes(): Long = received.get()

    private fun fail(listener: Listener, code: Int, message: String, detail: JsonObject?) {
        isRunning = false
        val error = JsonObject()
        error.addProperty("code", code)
        error.addProperty("message", message)
        if (detail != null) {
            val data = JsonObject()
            data.add("detail", detail)
            error.add("data", data)
        }
        listener.onFailed(code, error.toString())
    }

    private fun parse(json: String?): JsonObject? {
        if (json.isNullOrEmpty()) return null
        return try {
            JsonParser.parseString(json).takeIf { it.isJsonObject }?.asJsonObject
        } catch (e: RuntimeException) {
            null
        }
    }

    private fun obj(o: JsonObject?, key: String): JsonObject? = o?.get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun text(o: JsonObject?, key: String): String? = o?.get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun number(o: JsonObject, key: String): Long = o.get(key)?.takeIf { it.isJsonPrimitive }?.asLong ?: 0L

    companion object {
        const val AUTO = "00"
        const val STATUS_ONLINE = "online"
        const val KEEP_ALIVE_BYTES = 64L

        const val CODE_ACCOUNT_REFUSED = 100
        const val CODE_ACCOUNT_EXPIRED = 102
        const val CODE_NET_ERROR = 103
        const val CODE_SERVER_UNAVAILABLE = 107
        const val CODE_NEED_UPGRADE = 110
    }
}
