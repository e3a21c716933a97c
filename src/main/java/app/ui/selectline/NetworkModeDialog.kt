/*
 * Shows a dialog with a Global/Smart radio pair preset from the stored mode and tracks the checked
 * choice in isGlobalMode. On confirm it hands that choice to the listener and then closes. The
 * close button, back or a touch outside dismiss it without calling the listener.
 */
package app.ui.selectline

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.norroro.shield.wifi.R
import com.valtavo.client.app.manager.CurrentVPNStoreManager
import vpnlib.util.DimenUtils

class NetworkModeDialog(context: Context, private val listener: NetworkModeListener) : Dialog(context) {

    /**
     * Must stay above the view fields, because Kotlin runs initializers in declaration order and
     * the findViewById calls below need the content view to be set already.
     */
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_change_network_mode)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
    }

    private val closeButton: TextView = findViewById(R.id.btn_close)
    private val confirmButton: TextView = findViewById(R.id.btn_confirm)
    private val modeGroup: RadioGroup = findViewById(R.id.radio_group_network_mode)
    private val globalModeButton: RadioButton = findViewById(R.id.btn_global_mode)
    private val smartModeButton: RadioButton = findViewById(R.id.btn_smart_mode)

    /**
     * Read once at construction, so later changes to the stored mode are not reflected here.
     */
    var isGlobalMode: Boolean = CurrentVPNStoreManager.getInstance().isGlobalMode()

    init {
        // By default: if we're isGlobalMode => check "Global" else "Smart"
        globalModeButton.isChecked = isGlobalMode
        smartModeButton.isChecked = !isGlobalMode

        modeGroup.setOnCheckedChangeListener { _, checkedId ->
            isGlobalMode = (checkedId == R.id.btn_global_mode)
            globalModeButton.isChecked = isGlobalMode
            smartModeButton.isChecked = !isGlobalMode
        }
        closeButton.setOnClickListener(this::onCloseClick)
        confirmButton.setOnClickListener(this::onConfirmClick)

        // Dialog width is (screen_width - 50dp)
        val dialogRoot: LinearLayout = findViewById(R.id.layout_dialog_root)
        val rootParams = dialogRoot.layoutParams
        val spaceAround = DimenUtils.dp2px(context, 50f).toInt()
        val screenW = DimenUtils.screenWidth(context)
        // Example: a 1080px-wide screen at density 3 gives 150px of margin and a 930px-wide
        // dialog.
        rootParams.width = screenW - spaceAround
        dialogRoot.layoutParams = rootParams
    }

    private fun onCloseClick(v: View) {
        dismiss()
    }

    private fun onConfirmClick(v: View) {
        // We pass "isGlobalMode" (true => Global, false => Smart) to the caller
        listener.onModeChanged(isGlobalMode)
        dismiss()
    }

    interface NetworkModeListener {
        // "true" if Global, "false" if Smart
        fun onModeChanged(isGlobal: Boolean)
    }
}
