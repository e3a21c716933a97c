/*
 * Sends the whole recorded log as plain text under one fixed id and parses the backend's JSON
 * answer.
 */
package core.proxy.usecase

import app.core.base.common.util.LogRecorder
import core.model.Announcement
import core.proxy.ApiClient

/**
 * Uploads the recorded log (POST api/logs?id=user_upload_log). The backend answers with an
 * optional announcement and the log level it asks for from now on.
 */
class UploadLogUseCase : UseCase<UploadLogUseCase.Request, UploadLogUseCase.Response>() {

    class Request

    class Response(val id: String? = null, val announcement: Announcement? = null, val logLevel: String? = null)

    /**
     * The log is read on the io thread where UseCase runs this, once per subscription.
     */
    override fun run(request: Request): Response =
        ApiClient.postText("api/logs?id=$LOG_ID", LogRecorder.readLog(), Response::class.java)

    companion object {
        private const val LOG_ID = "user_upload_log"
    }
}
