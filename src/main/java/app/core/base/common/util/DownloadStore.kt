/*
 * Persists APK download bookkeeping in the app's storage: one current download id and a JSON map
 * from download id to file path. The singleton hands out a single State, whose methods read or
 * write storage on every call and cache nothing.
 */
package app.core.base.common.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavo.logic.core.application.ADFreeBaseApplication

/**
 * Remembers the APK download in progress (its DownloadManager id) and where each download is saved,
 * in the app's storage so the completion broadcast finds them after a restart.
 */
class DownloadStore private constructor() {

    class State internal constructor() {
        /** The download in progress; 0 when none. */
        fun downloadId(): Long = ADFreeBaseApplication.storage.getLong(KEY_ID, 0L)

        fun setDownloadId(id: Long) {
            ADFreeBaseApplication.storage.putLong(KEY_ID, id)
        }

        /** File path of each download, by download id. */
        fun paths(): MutableMap<Long, String> {
            val json = ADFreeBaseApplication.storage.getString(KEY_PATHS, null) ?: return mutableMapOf()
            // Gson writes map keys as strings, and the Long type token turns them back into Long
            // ids when the map is read.
            return Gson().fromJson(json, object : TypeToken<MutableMap<Long, String>>() {}.type)
        }

        fun putPath(id: Long, path: String) {
            // Each call reads the whole stored map, adds or replaces the entry for id, and writes
            // the whole map back.
            val paths = paths()
            paths[id] = path
            ADFreeBaseApplication.storage.putString(KEY_PATHS, Gson().toJson(paths))
        }
    }

    private val state = State()

    fun state(): State = state

    companion object {
        private const val KEY_ID = "apk_download_id"
        private const val KEY_PATHS = "apk_download_paths"

        @JvmStatic
        val instance: DownloadStore = DownloadStore()
    }
}
