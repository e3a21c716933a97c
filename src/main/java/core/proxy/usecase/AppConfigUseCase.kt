/*
 * Loads the app config once and reuses it, pushing its account values into CurrentVPNStoreManager
 * whenever a fresh copy arrives.
 */
package core.proxy.usecase

import com.valtavo.client.app.manager.CurrentVPNStoreManager
import core.model.Announcement
import core.proxy.ApiClient

/**
 * The app config (GET api/app-config): the server countries shown on the home page, an
 * announcement, and the values kept by [CurrentVPNStoreManager] (applied here on every load).
 * Without [Request.force] a config loaded before is answered from memory.
 */
class AppConfigUseCase : CachedUseCase<AppConfigUseCase.Request, AppConfigUseCase.Response>() {

    class Request(val force: Boolean)

    class Response(val config: AppConfig)

    class AppConfig(
        val servers: List<String> = emptyList(),
        val announcement: Announcement? = null,
        val userCountry: String? = null,
        val supportIntercom: Boolean = false,
        val extendSeconds: Long = 0L,
        val extendTipThresholdSeconds: Long = 0L,
        val configTimestamp: Long = 0L
    )

    /**
     * A cache hit returns the held Response without calling applyAppConfig again. A failed GET
     * throws out of the load, so nothing is applied and the old cached value stays.
     */
    override fun run(request: Request): Response = cachedOr(request.force) {
        val config = ApiClient.get("api/app-config", AppConfig::class.java)
        /**
         * Applied before the Response is built and cached, so the store holds these values before
         * any subscriber receives the config.
         */
        CurrentVPNStoreManager.getInstance().applyAppConfig(
            config.userCountry, config.supportIntercom, config.extendSeconds,
            config.extendTipThresholdSeconds, config.configTimestamp
        )
        Response(config)
    }
}
