/*
 * Posts a read mark for one notice or for all of them.
 */
package core.proxy.usecase

import com.google.gson.annotations.SerializedName
import core.proxy.ApiClient

/**
 * Marks a notice read (POST api/notices/read; a null id marks all). Answers the unread count
 * left. A notice the backend does not know ends with UseCaseException(-50): the list held is stale.
 */
class ReadNoticeUseCase(private val noticeList: NoticeListUseCase) :
    UseCase<ReadNoticeUseCase.Request, ReadNoticeUseCase.Response>() {

    class Request(val id: String?)

    class Response(@SerializedName("unread") val count: Int? = null)

    override fun run(request: Request): Response {
        /**
         * Dropped before the POST, so even a failed call makes the next list load fetch fresh
         * data.
         */
        noticeList.invalidate()
        /**
         * Gson leaves out null fields, so a null id sends {}.
         */
        return ApiClient.post("api/notices/read", request, Response::class.java)
    }
}
