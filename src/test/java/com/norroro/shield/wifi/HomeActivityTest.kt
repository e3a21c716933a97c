/*
 * Checks that the home page, once the app has started, shows the connect button, the auto line
 * label, non-empty signal and speed texts, and one flag per country the config serves.
 */
package com.norroro.shield.wifi

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norroro.shield.wifi.pages.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    @Test
    fun homeShowsConnectButtonStatusTextsAndServerFlags() {
        assertTrue(TestHost.startApp())
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val flags = activity.findViewById<RecyclerView>(R.id.recyclerview_home_line)
        // The wait result is not asserted; the exact count check below catches an empty list.
        TestHost.await { (flags.adapter?.itemCount ?: 0) > 0 }

        // isShown also requires every parent to be visible.
        assertTrue(activity.findViewById<TextView>(R.id.btn_connect).isShown)
        assertEquals("Auto", activity.findViewById<TextView>(R.id.tv_home_line).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.tv_home_signal_strength).text.isNotEmpty())
        assertTrue(activity.findViewById<TextView>(R.id.tv_home_network_speed).text.isNotEmpty())
        // the backend stand-in serves "00" (auto) and six countries; the home screen shows the countries
        assertEquals(6, flags.adapter!!.itemCount)
    }
}
