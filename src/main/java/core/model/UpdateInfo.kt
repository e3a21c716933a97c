/*
 * Describes an available app update as Gson fills it from the backend's reply.
 */
package core.model

/** A newer version of the app: where to get it ([url]: an apk link or a store link) and what it brings. */
class UpdateInfo {
    var type: String? = null
    var url: String = ""
    var name: String? = null
    var message: String? = null
    var announcement: Announcement? = null
}
