/*
 * Robolectric tests of the home page against the config that TestHost.backend serves; some tests
 * change that config in place and undo it in finally blocks. They check that the flag grid follows
 * the config's servers, that an announcement appears, that each drawer entry starts its page or
 * link, and that entries hide under config and release builds. They also check that deep link
 * parameters are acted on and that resuming binds to a running proxy service. The Screen helpers
 * launch pages and find and tap views by resource name.
 */
package com.norroro.shield.wifi

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.norroro.shield.wifi.pages.home.HomeActivity
import com.norroro.shield.wifi.pages.line.SelectLineActivity
import com.norroro.shield.wifi.pages.notify.NotifyActivity
import com.valtavo.logic.core.application.ADFreeBaseApplication
import com.valtavo.logic.core.pages.adtest.AdTestActivity
import com.valtavo.logic.core.pages.funtest.FunTestActivity
import com.valtavo.logic.core.proxy.ProxyService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import vpnlib.location.FlagResolver

/** The home screen's data from the app config, the drawer's entries and the deep links. */
@RunWith(RobolectricTestRunner::class)
class HomeDataTest {
    private val app get() = ADFreeBaseApplication.app
    private val appConfig get() = TestHost.backend.data().getAsJsonObject("appConfig")

    @Before
    fun start() {
        assertTrue(TestHost.startApp())
    }

    /**
     * Each call consumes one started intent, so calls made one after another see the starts in
     * order.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Polls until the latest toast has exactly this text.
     */
    private fun toast(text: String) = TestHost.await { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun serverFlagsComeFromTheConfig() {
        val home = Screen.launch(HomeActivity::class.java)
        // The auto code "00" has no flag on the grid, so it is dropped from the expected list.
        val expected = appConfig.getAsJsonArray("servers").map { it.asString }.filter { it != "00" }
        val grid = Screen.view(home, "recyclerview_home_line") as RecyclerView
        // The count must match exactly; the order is compared below.
        assertTrue(TestHost.await { grid.childCount == expected.size })
        // Each row's flag image records the drawable resource it was created from, so flags are
        // compared by resource id in row order.
        val shown = (0 until grid.childCount).map { shadowOf((grid.getChildAt(it).findViewById<ImageView>(R.id.iv_national_flag)).drawable).createdFromResId }
        assertEquals(expected.map { FlagResolver.flagRes(it) }, shown)
    }

    @Test
    fun configAnnouncementIsShown() {
        // The announcement is added to the live config before launch and cleared in finally, so
        // later tests see none.
        appConfig.add("announcement", JsonObject().apply { addProperty("title", "Maintenance tonight"); addProperty("message", "Lines may drop.") })
        try {
            Screen.launch(HomeActivity::class.java)
            Screen.answer("Maintenance tonight", android.app.AlertDialog.BUTTON_POSITIVE)
        } finally {
            appConfig.add("announcement", JsonNull.INSTANCE)
        }
    }

    @Test
    fun drawerEntriesOpenTheirPages() {
        val home = Screen.launch(HomeActivity::class.java)
        // Each drawer entry is paired with what it should start: an activity class name, the
        // store's market link, or null for the support chat, which starts nothing here.
        val opens = listOf("select_line" to SelectLineActivity::class.java.name, "linear_notification" to NotifyActivity::class.java.name,
            "ad_test" to AdTestActivity::class.java.name, "fun_test" to FunTestActivity::class.java.name,
            "rate_app" to "market://details?id=${app.packageName}", "customer_online" to null)
        // The drawer is reopened for every entry, since an entry that starts something closes it.
        for ((entry, expected) in opens) {
            Screen.tap(home, "btn_home_drawer")
            assertTrue(entry, TestHost.await { Screen.view(home, entry).isShown })
            Screen.tap(home, entry)
            val opened = started()
            // An activity start is compared by class name and a link by its data uri; no start
            // gives null.
            assertEquals(entry, expected, opened?.component?.className ?: opened?.data?.toString())
            // When something started, the loop waits for the drawer to close before trying the
            // next entry.
            if (expected != null) TestHost.await { !Screen.view(home, "drawer_slide_layout").isShown }
        }
        // The support entry ends in this toast because the chat cannot open in this environment.
        assertTrue(toast("Support chat is not available here"))
    }

    @Test
    fun intercomAndReleaseBuildHideTheirEntries() {
        val first = Screen.launch(HomeActivity::class.java)
        // The support entry starts out visible under the default config.
        assertTrue(TestHost.await { Screen.view(first, "customer_online").visibility == View.VISIBLE })
        // the first page's config loads (the flags come last) end before the config changes
        assertTrue(TestHost.await { (Screen.view(first, "recyclerview_home_line") as RecyclerView).childCount > 0 })
        // Turning the support flag off and clearing FLAG_DEBUGGABLE makes the app look like a
        // release build without support.
        appConfig.addProperty("supportIntercom", false)
        // and with inv() clears only the debuggable bit and keeps the other flags.
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        try {
            // the config that a new page reloads hides the entry on the page already listening
            val home = Screen.launch(HomeActivity::class.java)
            assertTrue(TestHost.await { Screen.view(first, "customer_online").visibility == View.GONE })
            // The ad and function test entries must be hidden once the app is not debuggable.
            assertEquals(View.GONE, Screen.view(home, "ad_test").visibility)
            assertEquals(View.GONE, Screen.view(home, "fun_test").visibility)
        } finally {
            appConfig.addProperty("supportIntercom", true)
        }
    }

    @Test
    fun deepLinksOnHomeAndSelectLine() {
        for (page in listOf(HomeActivity::class.java, SelectLineActivity::class.java)) {
            // Each page takes its own deep link host, home or line.
            val host = if (page == HomeActivity::class.java) "home" else "line"
            // A jump parameter must start a view of the given link.
            Screen.launch(page, "shieldwifi://$host?jump=https://example.com/offer")
            assertEquals(page.name, "https://example.com/offer", started()?.data.toString())
            // upgrade=true must end in the sign-in toast, and open=true in the support chat toast.
            Screen.launch(page, "shieldwifi://$host?upgrade=true")
            assertTrue(page.name, toast("Sign-in is not available here"))
            Screen.launch(page, "shieldwifi://$host?open=true")
            assertTrue(page.name, toast("Support chat is not available here"))
        }
    }

    @Test
    fun homeResumeRebindsARunningService() {
        // The page is set up before any service is reported as running, so no binding exists yet.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
        // The activity manager is made to report ProxyService as running.
        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, ProxyService::class.java) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        // Pausing and then resuming must bind exactly one connection.
        home.pause().resume()
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
    }
}
