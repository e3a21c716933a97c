/*
 * A modal dialog with a cancel button and an extend button. Each click handler dismisses the
 * dialog first and then calls the listener, so the listener never runs while this dialog is still
 * on screen.
 */
package com.valtavo.client.app.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.TextView
import com.norroro.shield.wifi.R

/**
 * Offers to extend the connection time when it is running out. It closes only through its two
 * buttons, each of which dismisses it and then tells the listener.
 */
class ExtendTipDialog(context: Context, private val listener: Listener) : Dialog(context) {

    interface Listener {
        fun onCancelClick()

        fun onExtendClick()
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_extend_tip)
        // Back presses and touches outside are ignored, so the two buttons are the only way the
        // user can close it.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        findViewById<TextView>(R.id.extend_cancel_btn).setOnClickListener {
            dismiss()
            listener.onCancelClick()
        }
        findViewById<TextView>(R.id.extend_confirm_btn).setOnClickListener {
            dismiss()
            listener.onExtendClick()
        }
    }
}
