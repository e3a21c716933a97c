/*
 * Gives each grid tile 5dp on the left and on the right, so neighbouring tiles end up 10dp apart,
 * and 12dp below it with nothing above; the dp values are converted to pixels once, when the
 * decoration is created.
 */
package app.ui.selectline

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import vpnlib.util.DimenUtils

class LineSpacingDecoration(private val context: Context) : RecyclerView.ItemDecoration() {

    private val spacingX: Int = DimenUtils.dp2px(context, 10f).toInt()
    private val spacingY: Int = DimenUtils.dp2px(context, 12f).toInt()

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        outRect.left = spacingX / 2
        outRect.right = spacingX / 2
        outRect.top = 0
        outRect.bottom = spacingY
    }
}
