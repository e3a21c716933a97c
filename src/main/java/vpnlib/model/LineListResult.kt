/*
 * Holder for a line list, read through accessor functions; built without arguments it has no lines
 * and no version info.
 */
package vpnlib.model

import core.model.Announcement

/** The lines (country codes, "00" = auto) the user may pick, and the version info sent with them. */
class LineListResult(
    private val lines: List<String> = emptyList(),
    private val versionInfo: Announcement? = null
) {
    fun lines(): List<String> = lines

    fun versionInfo(): Announcement? = versionInfo
}
