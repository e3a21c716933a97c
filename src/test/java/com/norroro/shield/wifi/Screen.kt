/*
 * Lets tests reach views by their id name as a string instead of R constants, and find and answer
 * the latest showing dialog. Every action ends with a short TestHost.await so the main looper and
 * app threads catch up before the next step.
 */
package com.norroro.shield.wifi

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.valtavo.logic.core.application.ADFreeBaseApplication
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/** The tests' view of the screen: starting a page, tapping by id name, the dialog and the texts shown. */
object Screen {
    fun <T : Activity> launch(cls: Class<T>, uri: String? = null): T {
        val intent = Intent(ADFreeBaseApplication.app, cls)
        // With a uri the intent becomes an ACTION_VIEW deep link; without one it stays a plain
        // explicit intent.
        if (uri != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(uri)
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        TestHost.await(500)
        return activity
    }

    /**
     * getIdentifier returns 0 for an unknown name, so findViewById returns null, which fails
     * against the non-null View return type.
     */
    fun view(a: Activity, name: String): View = a.findViewById(a.resources.getIdentifier(name, "id", a.packageName))

    fun text(a: Activity, name: String): String = (view(a, name) as TextView).text.toString()

    fun tap(a: Activity, name: String) {
        view(a, name).performClick()
        TestHost.await(300)
    }

    /**
     * Null when nothing is showing or when the latest dialog is not an appcompat AlertDialog.
     */
    fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as? AlertDialog

    /** Waits for a dialog showing [text] and taps its [button] (AlertDialog.BUTTON_POSITIVE, ...). */
    fun answer(text: String, button: Int) {
        // check throws IllegalStateException naming the text when no such dialog appears within
        // five seconds.
        check(TestHost.await { dialog()?.let { texts(it.window!!.decorView).contains(text) } == true }) { "no dialog with '$text'" }
        dialog()!!.getButton(button).performClick()
        TestHost.await(300)
    }

    /**
     * Walks the view tree in child order and gives one line per TextView; other views add an empty
     * line, so contains still finds any shown text.
     */
    fun texts(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString("\n") { texts(v.getChildAt(it)) }
        else -> ""
    }
}
