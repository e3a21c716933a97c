/*
 * Each getter returns the given default when the key is absent. Each setter or remove makes one
 * edit and commits it with apply, which writes to disk in the background while readers in this
 * process see the new value at once.
 */
package com.valtavo.logic.core.application

import android.content.SharedPreferences

/**
 * The app's key-value store ("app_storage" SharedPreferences), with a default on every read.
 */
class Storage(private val prefs: SharedPreferences) {
    fun getString(k: String, def: String? = null): String? = prefs.getString(k, def)

    fun putString(k: String, v: String?) {
        prefs.edit().putString(k, v).apply()
    }

    fun getBoolean(k: String, def: Boolean): Boolean = prefs.getBoolean(k, def)

    fun putBoolean(k: String, v: Boolean) {
        prefs.edit().putBoolean(k, v).apply()
    }

    fun getInt(k: String, def: Int): Int = prefs.getInt(k, def)

    fun putInt(k: String, v: Int) {
        prefs.edit().putInt(k, v).apply()
    }

    fun getLong(k: String, def: Long): Long = prefs.getLong(k, def)

    fun putLong(k: String, v: Long) {
        prefs.edit().putLong(k, v).apply()
    }

    fun contains(k: String): Boolean = prefs.contains(k)

    fun remove(k: String) {
        prefs.edit().remove(k).apply()
    }
}
