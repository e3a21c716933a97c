/*
 * Checks the backend for an update to the running version.
 */
package core.proxy.usecase

import com.valtavo.logic.core.application.ADFreeBaseApplication
import core.model.UpdateInfo
import core.proxy.ApiClient
import core.util.VersionHelper

/**
 * Asks the backend for a version newer than this app's (GET api/update?versionCode=N).
 * Emits the update when there is one; completes without a response when this version is the latest.
 */
class UpdateInfoUseCase : UseCase<UpdateInfoUseCase.Request, UpdateInfoUseCase.Response>() {

    /**
     * The default is taken from the installed version each time a Request is built.
     */
    class Request(val versionCode: Int = VersionHelper.getVersionCode(ADFreeBaseApplication.app))

    class Response(val update: UpdateInfo)

    private class Reply(val update: UpdateInfo? = null)

    override fun run(request: Request): Response? {
        val reply = ApiClient.get("api/update?versionCode=${request.versionCode}", Reply::class.java)
        /**
         * A reply without update gives null, which UseCase turns into an Observable that completes
         * with no item.
         */
        return reply.update?.let { Response(it) }
    }
}
