/*
 * Tests the notice list, the unread badge and the home banner against the backend's notice and
 * update data. Each test starts the app and invalidates the cached notice list so the backend's
 * current data is loaded. It then builds activities directly with Robolectric. tearDown puts back
 * the notices array and the latest version code whenever a test replaced them. As the assertions
 * show, the default data has three notices, two of them unread, and an update on offer.
 */
package com.norroro.shield.wifi

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonPrimitive
import com.norroro.shield.wifi.pages.home.HomeActivity
import com.norroro.shield.wifi.pages.notify.NotifyActivity
import core.proxy.PresentManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NotifyTest {

    private val data = TestHost.backend.data()
    /**
     * A deep copy keeps the array as it was, even if the live one is changed in place during the
     * test.
     */
    private val savedNotices = data.getAsJsonArray("notices").deepCopy()
    private val update = data.getAsJsonObject("update")
    /**
     * The element itself is kept, because tests swap in a new JsonPrimitive with add rather than
     * editing it, so this reference still holds the old value.
     */
    private val savedVersion = update.get("latestVersionCode")

    @Before
    fun setUp() {
        assertTrue(TestHost.startApp())
        // The app holds the notice list it loaded last in memory, across tests too.
        PresentManager.get().jobNoticeList().invalidate()
    }

    @After
    fun tearDown() {
        data.add("notices", savedNotices)
        update.add("latestVersionCode", savedVersion)
    }

    /**
     * setup() runs create, start and resume. The one-second wait lets the backend replies for the
     * badge and banner arrive before any assertion.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().also { TestHost.await(1000) }

    private fun <T : View> Activity.view(id: Int) = findViewById<T>(id)

    private fun text(a: Activity, id: Int) = a.view<TextView>(id).text.toString()

    /**
     * Returns only the rows the RecyclerView has laid out as children, not every adapter item;
     * that is enough for the three-notice list used here.
     */
    private fun rows(a: Activity) = a.view<RecyclerView>(R.id.recyclerview_notify).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    private fun title(row: View) = row.findViewById<TextView>(R.id.tv_notify_title).text.toString()

    /**
     * Null when no dialog was shown or the latest one is no longer showing; the title is read from
     * appcompat's alertTitle view.
     */
    private fun dialogTitle() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    @Test
    fun drawerEntryListsNoticesAndReadingOneLowersUnreadCount() {
        val homeController = home()
        val home = homeController.get()
        // Two of the three default notices are unread.
        assertEquals("2", text(home, R.id.tv_notify_size))
        home.view<View>(R.id.btn_home_drawer).performClick()
        assertTrue(TestHost.await { home.view<View>(R.id.linear_notification).isShown })
        home.view<View>(R.id.linear_notification).performClick()
        // Robolectric records the start instead of performing it, so the intent is built by hand
        // below. Home is paused and stopped as it would be when covered.
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(NotifyActivity::class.java.name, intent.component?.className)
        homeController.pause().stop()

        val page = Robolectric.buildActivity(NotifyActivity::class.java, intent).setup().get()
        assertTrue(TestHost.await { rows(page).size == 3 })
        assertEquals(listOf("Scheduled maintenance", "Rate us", "Welcome"), rows(page).map(::title))
        // A read notice's dot is INVISIBLE rather than GONE, so row layout does not shift.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.INVISIBLE), rows(page).map { it.findViewById<View>(R.id.view_notify_unread).visibility })
        assertEquals(View.GONE, page.view<View>(R.id.linear_no_data).visibility)

        rows(page)[0].performClick()
        assertEquals("Scheduled maintenance", dialogTitle())
        // Reading is reported to the backend, whose unread count drops from 2 to 1.
        assertTrue(TestHost.await { TestHost.backend.unreadCount() == 1 })
        assertTrue(TestHost.await { rows(page)[0].findViewById<View>(R.id.view_notify_unread).visibility == View.INVISIBLE })

        page.finish()
        // Restart and resume bring home to the front again, which reloads the badge so it now
        // shows 1.
        homeController.restart().resume()
        assertTrue(TestHost.await { text(home, R.id.tv_notify_size) == "1" })
    }

    @Test
    fun noNoticesShowNoDataNoBadgeAndNoBanner() {
        data.add("notices", JsonArray())
        // A latest version code of 0 offers no newer version, so the update tip is hidden too.
        update.add("latestVersionCode", JsonPrimitive(0))
        val home = home().get()
        assertEquals(View.GONE, home.view<View>(R.id.tv_notify_size).visibility)
        assertEquals(View.GONE, home.view<View>(R.id.linear_top_notify).visibility)
        assertEquals(View.GONE, home.view<View>(R.id.version_update_tip).visibility)

        // Built without an intent, since the list page needs none to load.
        val page = Robolectric.buildActivity(NotifyActivity::class.java).setup().get()
        assertTrue(TestHost.await { page.view<View>(R.id.linear_no_data).visibility == View.VISIBLE })
        assertEquals(0, rows(page).size)
    }

    @Test
    fun bannerShowsUpdateTipElseUrgentNoticeWhichReadsOnTap() {
        // With the default data, the update tip takes the banner slot and the notice banner stays
        // hidden. Once there is no update, the notice takes the slot.
        val withUpdate = home().get()
        assertEquals(View.VISIBLE, withUpdate.view<View>(R.id.version_update_tip).visibility)
        assertEquals(View.GONE, withUpdate.view<View>(R.id.linear_top_notify).visibility)

        update.add("latestVersionCode", JsonPrimitive(0))
        val home = home().get()
        assertEquals(View.GONE, home.view<View>(R.id.version_update_tip).visibility)
        assertEquals(View.VISIBLE, home.view<View>(R.id.linear_top_notify).visibility)
        assertEquals("The Canada line is under maintenance today.", text(home, R.id.tv_notify_content))
        val icon = home.view<ImageView>(R.id.iv_notify_icon).drawable
        // createdFromResId shows which drawable resource the banner icon was built from.
        assertEquals(R.drawable.ic_warning_notify, shadowOf(icon).createdFromResId)

        home.view<View>(R.id.linear_top_notify).performClick()
        assertEquals("Scheduled maintenance", dialogTitle())
        // Tapping the banner opens the notice and marks it read, so the badge falls from 2 to 1.
        assertTrue(TestHost.await { text(home, R.id.tv_notify_size) == "1" })
        assertEquals(1, TestHost.backend.unreadCount())
    }
}
