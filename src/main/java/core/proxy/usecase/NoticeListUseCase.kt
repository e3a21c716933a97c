/*
 * Fetches the notice list and repackages it into the Response the pages read, held until a forced
 * load or invalidate.
 */
package core.proxy.usecase

import core.model.NoticeList
import core.proxy.ApiClient

/**
 * The notices (GET api/notices): the whole list, the unread notice for the top of the home page,
 * and the unread count. Without [Request.force] a list loaded before is answered from memory;
 * marking a notice read ([ReadNoticeUseCase]) drops that copy.
 */
class NoticeListUseCase : CachedUseCase<NoticeListUseCase.Request, NoticeListUseCase.Response>() {

    class Request(val force: Boolean)

    class Response(
        val notices: List<NoticeList.NoticeInfo>,
        val urgencyNotify: NoticeList.NoticeInfo?,
        val count: Int?
    )

    override fun run(request: Request): Response = cachedOr(request.force) {
        val list = ApiClient.get("api/notices", NoticeList::class.java)
        /**
         * Fields are renamed on the way: list becomes notices, urgent becomes urgencyNotify and
         * unread becomes count.
         */
        Response(list.list, list.urgent, list.unread)
    }
}
