/*
 * Fetches the client config and records its auto-upload log ids in storage.
 */
package core.proxy.usecase

import com.valtavo.logic.core.application.ADFreeBaseApplication
import core.proxy.ApiClient

/**
 * The client config (GET api/config): the log level the backend asks for, and the ids of the
 * logs the app uploads by itself (kept in storage as "auto_log_id", a JSON list).
 * Without [Request.force] a config loaded before is answered from memory.
 */
class ConfigUseCase : CachedUseCase<ConfigUseCase.Request, ConfigUseCase.Response>() {

    class Request(val force: Boolean)

    class Response(val logLevel: String? = null, val autoLogIds: List<String>? = null)

    override fun run(request: Request): Response = cachedOr(request.force) {
        val response = ApiClient.get("api/config", Response::class.java)
        /**
         * Written only on a fresh load. A missing list is stored as "[]", so after the first
         * successful load storage holds a JSON list.
         */
        ADFreeBaseApplication.storage.putString("auto_log_id", ApiClient.gson.toJson(response.autoLogIds ?: emptyList<String>()))
        response
    }
}
