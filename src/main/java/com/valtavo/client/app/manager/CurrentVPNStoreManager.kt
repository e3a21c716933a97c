/*
 * Reads and writes VPN preferences and backend config values straight through the app's storage on
 * every call, with no in-memory cache. The line and global mode setters post an EventBus message
 * only when asked to. applyAppConfig compares old and new values first, writes them all, and then
 * posts one VpnEvent for each group that changed.
 */
package com.valtavo.client.app.manager

import app.vpn.model.event.VpnEvent
import app.vpn.model.event.VpnEventType
import com.valtavo.client.app.model.event.MessageVPNConfigLineChanged
import com.valtavo.client.app.model.event.MessageVPNConfigStreamModeChanged
import com.valtavo.logic.core.application.ADFreeBaseApplication
import org.greenrobot.eventbus.EventBus

/**
 * The VPN settings (selected line, global mode) and the values the backend's app config sets, kept
 * in the app's storage.
 */
class CurrentVPNStoreManager private constructor() {

    /** The selected line's country code; "00" is the automatic choice. */
    fun getSelectedCountryCode(): String? = storage().getString(KEY_SELECTED_COUNTRY, AUTO)

    /**
     * With notify false the code is stored silently. With notify true, a
     * MessageVPNConfigLineChanged carrying the code is posted after the write, so subscribers
     * reading storage see the new value.
     */
    fun setSelectedCountryCode(code: String, notify: Boolean) {
        storage().putString(KEY_SELECTED_COUNTRY, code)
        if (notify) {
            EventBus.getDefault().post(MessageVPNConfigLineChanged(true, code))
        }
    }

    fun isGlobalMode(): Boolean = storage().getBoolean(KEY_GLOBAL_MODE, false)

    /**
     * Follows the same pattern as the line setter: the value is written first, and
     * MessageVPNConfigStreamModeChanged is posted only if notify is true.
     */
    fun setGlobalMode(global: Boolean, notify: Boolean) {
        storage().putBoolean(KEY_GLOBAL_MODE, global)
        if (notify) {
            EventBus.getDefault().post(MessageVPNConfigStreamModeChanged(true))
        }
    }

    /** The user's country as the backend sees it, or [default] before it is known. */
    fun getUserCountry(default: String): String? = storage().getString(KEY_USER_COUNTRY, default)

    /** Stores the country of the server actually connected to (read back as the connect country). */
    fun setServerCountryCode(code: String) {
        // AliveLogApi.Request reads this same key back as nodeCountry.
        storage().putString(KEY_SERVER_COUNTRY, code)
    }

    /**
     * Returns 0 until applyAppConfig has stored a timestamp.
     */
    fun getConfigTimestamp(): Long = storage().getLong(KEY_CONFIG_TIMESTAMP, 0L)

    /** Below this many seconds left the user is offered to extend the connection. */
    fun getExtendTipThresholdSeconds(): Long = storage().getLong(KEY_EXTEND_THRESHOLD, 0L)

    /** Seconds one extension adds to the connection. */
    fun getExtendSeconds(): Long = storage().getLong(KEY_EXTEND_SECONDS, 0L)

    fun isSupportIntercom(): Boolean = storage().getBoolean(KEY_SUPPORT_INTERCOM, false)

    /**
     * Stores the values of the backend's app config and posts an event for each kind that changed.
     */
    fun applyAppConfig(
        userCountry: String?,
        supportIntercom: Boolean,
        extendSeconds: Long,
        extendTipThresholdSeconds: Long,
        configTimestamp: Long
    ) {
        val s = storage()
        // Changes are computed from the stored values before any write. The raw country is
        // compared against a null default, so the first apply with a non-null country counts as a
        // change.
        val countryChanged = s.getString(KEY_USER_COUNTRY, null) != userCountry
        val intercomChanged = isSupportIntercom() != supportIntercom
        // Either value differing marks the duration group as changed: stored 600 and 60 against
        // new 600 and 120 posts one ON_VPN_CONNECT_DURATION_CONFIG_CHANGED.
        val durationChanged = getExtendSeconds() != extendSeconds || getExtendTipThresholdSeconds() != extendTipThresholdSeconds
        s.putString(KEY_USER_COUNTRY, userCountry)
        s.putBoolean(KEY_SUPPORT_INTERCOM, supportIntercom)
        s.putLong(KEY_EXTEND_SECONDS, extendSeconds)
        s.putLong(KEY_EXTEND_THRESHOLD, extendTipThresholdSeconds)
        // The timestamp is always overwritten, but it never triggers an event on its own.
        s.putLong(KEY_CONFIG_TIMESTAMP, configTimestamp)
        // Events are posted only after every value is written, so a subscriber that reads this
        // manager sees the complete new config.
        if (countryChanged) {
            EventBus.getDefault().post(VpnEvent(VpnEventType.ON_APP_USER_COUNTRY_CHANGED, ""))
        }
        if (intercomChanged) {
            EventBus.getDefault().post(VpnEvent(VpnEventType.ON_APP_INTERCOM_SUPPORT_CHANGED, ""))
        }
        if (durationChanged) {
            EventBus.getDefault().post(VpnEvent(VpnEventType.ON_VPN_CONNECT_DURATION_CONFIG_CHANGED, ""))
        }
    }

    private fun storage() = ADFreeBaseApplication.storage

    companion object {
        /**
         * The value getSelectedCountryCode returns when no line has been chosen.
         */
        private const val AUTO = "00"
        private const val KEY_SELECTED_COUNTRY = "selected_country_code"
        private const val KEY_GLOBAL_MODE = "is_global_mode"
        private const val KEY_USER_COUNTRY = "user_country"
        // The same key ProxyServiceManager writes the connect country to when a connection starts.
        private const val KEY_SERVER_COUNTRY = "net_line_connect_country_code"
        private const val KEY_CONFIG_TIMESTAMP = "config_timestamp"
        private const val KEY_EXTEND_THRESHOLD = "extend_tip_threshold_seconds"
        private const val KEY_EXTEND_SECONDS = "extend_seconds"
        private const val KEY_SUPPORT_INTERCOM = "support_intercom"

        private val instance = CurrentVPNStoreManager()

        @JvmStatic
        fun getInstance(): CurrentVPNStoreManager = instance
    }
}
