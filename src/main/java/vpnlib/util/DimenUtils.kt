/*
 * Converts dp to pixels, reads the screen width and colours the status bar of an activity.
 */
package vpnlib.util

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.norroro.shield.wifi.R

object DimenUtils {

    fun dp2px(ctx: Context, dp: Float): Float {
        // applyDimension multiplies by the display density, e.g. 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.resources.displayMetrics)
    }

    fun screenWidth(ctx: Context): Int {
        return ctx.resources.displayMetrics.widthPixels
    }

    /**
     * Gives the status bar the toolbar colour of the page.
     */
    fun setupWindow(activity: Activity) {
        // Only the colour is set; the bar's icon appearance is left as it was.
        activity.window.statusBarColor = ContextCompat.getColor(activity, R.color.line_toolbar_bg)
    }
}
