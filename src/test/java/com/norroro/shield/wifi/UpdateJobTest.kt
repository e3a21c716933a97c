/*
 * Runs the app's update flow under Robolectric against the local backend. The update check shows a
 * banner, and its dialog enqueues a DownloadManager request whose id and target path DownloadStore
 * keeps. A completion broadcast for that id with a successful status then starts the package
 * installer. The shadow DownloadManager never downloads anything, so setStatus fixes what a later
 * query of a request reports and downloadComplete sends the broadcast the system would send.
 */
package com.norroro.shield.wifi

import android.app.AlertDialog.BUTTON_POSITIVE
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import app.core.base.common.util.DownloadStore
import app.vpn.model.ProxyErrorInfo
import app.vpn.model.event.DealResultEvent
import com.norroro.shield.wifi.pages.home.HomeActivity
import com.valtavo.logic.core.application.ADFreeBaseApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.greenrobot.eventbus.EventBus

/** The update check, its banner and dialog, the APK download and its install. */
@RunWith(RobolectricTestRunner::class)
class UpdateJobTest {
    private val app get() = ADFreeBaseApplication.app
    private val downloads get() = app.getSystemService(DownloadManager::class.java)
    private val store get() = DownloadStore.instance.state()
    private val apkUrl get() = TestHost.backend.baseUrl() + "download/app-release.apk"

    @Before
    fun start() {
        assertTrue(TestHost.startApp())
    }

    /**
     * Called before downloadComplete, so the app sees this status when it handles the completion.
     */
    private fun setStatus(id: Long, status: Int) =
        Shadow.extract<ShadowDownloadManager.ShadowRequest>(shadowOf(downloads).getRequest(id)).setStatus(status)

    private fun downloadComplete(id: Long) {
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        TestHost.await(300)
    }

    @Test
    fun bannerThenUpdateButtonEnqueuesTheDownload() {
        val home = Screen.launch(HomeActivity::class.java)
        assertTrue(TestHost.await { Screen.view(home, "version_update_tip").isShown })
        Screen.tap(home, "version_update_tip")
        Screen.answer("Version 2.0.0", BUTTON_POSITIVE)
        assertEquals(1, shadowOf(downloads).requestCount)
        val id = store.downloadId()
        assertEquals(apkUrl, Shadow.extract<ShadowDownloadManager.ShadowRequest>(shadowOf(downloads).getRequest(id)).uri.toString())
        assertTrue(store.paths()[id]!!.endsWith("Download/app-release.apk"))
    }

    @Test
    fun forcedUpgradeDownloadsAndTheCompletedDownloadIsInstalled() {
        Screen.launch(HomeActivity::class.java)
        // what ProxyServiceManager posts when the engine refuses this version (error 110)
        fun refused(version: String) = EventBus.getDefault().post(DealResultEvent("connect", 110,
            ProxyErrorInfo.fromJson("""{"code":110,"data":{"detail":{"key":"$version","url":"$apkUrl"}}}""")))
        // The two posts differ only in the version key of the error detail, so that key alone
        // decides: 0.9.0 must leave no dialog, while 1.0.0 must bring one up.
        refused("0.9.0")
        TestHost.await(300)
        assertNull(Screen.dialog())
        refused("1.0.0")
        Screen.answer("Download now", BUTTON_POSITIVE)
        val id = store.downloadId()
        assertEquals(apkUrl, Shadow.extract<ShadowDownloadManager.ShadowRequest>(shadowOf(downloads).getRequest(id)).uri.toString())
        setStatus(id, DownloadManager.STATUS_SUCCESSFUL)
        downloadComplete(id)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a content URI under the app's FileProvider authority, not the
        // external-files path kept for the download.
        assertEquals("content://com.norroro.shield.wifi.fileprovider/downloads/app-release.apk", install.data.toString())
    }

    @Test
    fun noUpdateForeignIdAndFailedDownloadLeadNowhere() {
        // BackendServer answers {"update":null} unless latestVersionCode is greater than the
        // client's versionCode. data() is the live object, so the finally puts 200 back.
        val update = TestHost.backend.data().getAsJsonObject("update")
        update.addProperty("latestVersionCode", 100)
        try {
            val home = Screen.launch(HomeActivity::class.java)
            TestHost.await(1000)
            assertFalse(Screen.view(home, "version_update_tip").isShown)
        } finally {
            update.addProperty("latestVersionCode", 200)
        }
        // Enqueued directly rather than through the dialog, so the id and path that the dialog
        // flow stores are written by hand.
        val id = downloads.enqueue(DownloadManager.Request(Uri.parse(apkUrl)))
        store.setDownloadId(id)
        store.putPath(id, app.getExternalFilesDir("Download")!!.absolutePath + "/app-release.apk")
        // The request already reports success when the broadcast for id + 1 arrives, so an app
        // that ignored the broadcast's id would install. The later failure of the real id must not
        // install either, and the stored id must stay.
        setStatus(id, DownloadManager.STATUS_SUCCESSFUL)
        downloadComplete(id + 1)
        setStatus(id, DownloadManager.STATUS_FAILED)
        downloadComplete(id)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(id, store.downloadId())
    }
}
