package core.model

/**
 * The backend's notices: all of them ([list]), how many are unread, and the unread notice that
 * is to be shown on top of the home page ([urgent]), if any.
 */
class NoticeList(
    val list: List<NoticeInfo> = emptyList(),
    val unread: Int = 0,
    val urgent: NoticeInfo? = null
) {
    /** One notice; [type] is "normal", "discounts" or "warning". */
    data class NoticeInfo(
        val id: String? = null,
        val type: String? = null,
        val title: String? = null,
        val content: String? = null,
        val url: String? = null,
        val read: Boolean = false
    )
}
