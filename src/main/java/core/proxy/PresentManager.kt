/*
 * Creates each backend use case and request once and hands the same objects to every page, so
 * cached responses and invalidation are shared across the app. The single instance is built when
 * the companion is first loaded.
 */
package core.proxy

import core.proxy.usecase.AppConfigUseCase
import core.proxy.usecase.ConfigUseCase
import core.proxy.usecase.NoticeListUseCase
import core.proxy.usecase.ReadNoticeUseCase
import core.proxy.usecase.UpdateInfoUseCase
import core.proxy.usecase.UploadLogUseCase
import vpnlib.proxy.request.LineListRequest
import vpnlib.proxy.request.NetworkModeRequest

/** Holds the backend use cases and requests the pages run; one instance per process. */
class PresentManager private constructor() {

    private val config = ConfigUseCase()
    private val appConfig = AppConfigUseCase()
    private val noticeList = NoticeListUseCase()
    /**
     * ReadNoticeUseCase gets this same NoticeListUseCase, so marking a notice read empties the
     * cache that jobNoticeList serves, and the next list load goes to the backend.
     */
    private val readNotice = ReadNoticeUseCase(noticeList)
    private val updateInfo = UpdateInfoUseCase()
    private val uploadLog = UploadLogUseCase()
    private val networkMode = NetworkModeRequest()
    private val lineList = LineListRequest()

    fun jobConfig(): ConfigUseCase = config

    fun jobAppConfig(): AppConfigUseCase = appConfig

    fun jobNoticeList(): NoticeListUseCase = noticeList

    fun jobReadNotice(): ReadNoticeUseCase = readNotice

    fun jobUpdateInfo(): UpdateInfoUseCase = updateInfo

    fun jobUploadLog(): UploadLogUseCase = uploadLog

    fun networkModeRequest(): NetworkModeRequest = networkMode

    fun lineListRequest(): LineListRequest = lineList

    companion object {
        private val instance = PresentManager()

        @JvmStatic
        fun get(): PresentManager = instance
    }
}
