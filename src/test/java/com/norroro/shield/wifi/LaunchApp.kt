/*
 * Drives the app by hand under Robolectric. launch() builds the first activity from the launcher
 * intent or from the activity= and uri= arguments, then applies each remaining argument in order
 * as a tap, a back press, a wait or a consent answer. After each step it starts any services the
 * app asked for, moves to an activity the app started inside its own package, and returns to the
 * activity below when the top one finishes. It then prints the view tree, any showing dialog, the
 * latest toast and the count of enqueued downloads. shown holds the activity stack, oldest first,
 * with each controller's lifecycle stepped as the system would; services and startId persist
 * across steps.
 */
package com.norroro.shield.wifi

import android.app.Activity
import android.app.DownloadManager
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.valtavo.logic.core.application.ADFreeBaseApplication
import com.valtavo.logic.core.proxy.ProxyService
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import kotlin.system.exitProcess

/**
 * The start: launches the app under Robolectric (its host here) and does the host's part only.
 * Arguments come from the system property launch.args (see README.md). Not a *Test class, so
 * `mvn verify` does not run it; `mvn -B -q test-compile exec:exec@launch -Dlaunch.args="..."` does.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {

    @Test
    fun launch() {
        // Arguments are split on single spaces and empty pieces are dropped, e.g. "consent
        // btn_connect" gives [consent, btn_connect].
        val args = System.getProperty("launch.args", "").split(' ').filter { it.isNotBlank() }.toMutableList()
        val app = ADFreeBaseApplication.app
        println("backend stand-in at ${TestHost.backend.baseUrl()}; app init ${if (TestHost.startApp()) "done" else "FAILED"}")
        // The default start is the package's launcher intent.
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // activity= replaces the intent with one for that class, and the argument is removed so
        // the loop does not try to tap it.
        args.firstOrNull { it.startsWith("activity=") }?.let { args.remove(it); intent = Intent().setClassName(app, it.substringAfter('=')) }
        // uri= turns the current intent into ACTION_VIEW with that data; it runs after activity=,
        // so the two can be combined.
        args.firstOrNull { it.startsWith("uri=") }?.let { args.remove(it); intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it.substringAfter('=')) }
        val shown = mutableListOf<ActivityController<Activity>>()
        var activity = start(intent, shown)
        show(activity, "start")
        for (arg in args) {
            when (arg) {
                "consent" -> {
                    // consent grants consent for later requests, answers a pending permission
                    // request with RESULT_OK, and discards the next started activity so it is not
                    // opened as a page; any other unknown word is tapped by id name or text.
                    TestHost.vpnConsent(true)
                    val request = shadowOf(activity).nextStartedActivityForResult
                    if (request != null) shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
                    shadowOf(activity).nextStartedActivity
                }
                "back" -> (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: activity).let { window: Window.Callback ->
                    window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                    // Sent as a down then an up event, the way a real key press arrives; a showing
                    // dialog gets it before the activity.
                    window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
                }
                "wait" -> TestHost.await(2000)
                else -> tap(activity, arg)
            }
            // Every step waits 1.5 s so that posted work and replies can settle before services
            // and starts are checked.
            TestHost.await(1500)
            startServices()
            val started = shadowOf(activity).nextStartedActivity
            // A start aimed outside the package, such as a store link, is only printed and never
            // built.
            val outside = started?.takeIf { it.component?.packageName != app.packageName }
            // Reading nextStartedActivity consumed the intent, so each start is handled only once.
            if (started != null && outside == null) activity = start(started, shown)
            // Requiring more than one entry means the first activity is never popped, so something
            // is always left to show.
            if (activity.isFinishing && shown.size > 1) {
                // as the system does when the top activity finishes: the one below comes back
                shown.removeAt(shown.size - 1).pause().stop().destroy()
                // The activity below was stopped when it was covered, so it is restarted and
                // resumed.
                activity = shown.last().restart().resume().get()
                TestHost.await(1500)
            }
            show(activity, arg)
            outside?.let { println("--- started: $it") }
        }
    }

    /**
     * One instance per service class, created on its first start and reused for later starts.
     */
    private val services = mutableMapOf<String, Service>()
    /**
     * The start id passed to onStartCommand rises across all services, e.g. the third start of any
     * service gets 3.
     */
    private var startId = 0

    /** What the system does for each service the app started: creates it once (ProxyService is the bound one) and hands it the intent. */
    private fun startServices() = generateSequence { shadowOf(ADFreeBaseApplication.app).nextStartedService }.forEach { intent ->
        val name = intent.component!!.className
        // Drains every pending started-service intent; ProxyService is taken from TestHost.service
        // instead of being built, since the app binds to that instance.
        @Suppress("UNCHECKED_CAST")
        val service = if (name == ProxyService::class.java.name) TestHost.service!!.get()
            else services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().get() }
        // A service started again gets onStartCommand again, with the next start id.
        service.onStartCommand(intent, 0, ++startId)
        TestHost.await(1500)
    }

    private fun start(intent: Intent, shown: MutableList<ActivityController<Activity>>): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // The current top is paused before the new activity is built and stopped after it is set
        // up, the order the system uses.
        val below = shown.lastOrNull()?.pause()
        shown.add(Robolectric.buildActivity(cls, intent).setup())
        below?.stop()
        TestHost.await(1500)
        return shown.last().get()
    }

    private fun tap(activity: Activity, name: String) {
        // A showing dialog is searched before the activity because it sits on top.
        val roots = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, activity.window.decorView)
        // The name is looked up among the app's ids first, then among the platform ids; 0 from
        // both means there is no id.
        val id = activity.resources.getIdentifier(name, "id", activity.packageName).takeIf { it != 0 }
            ?: activity.resources.getIdentifier(name, "id", "android")
        // A view found by id must be shown, and the tap goes to its nearest clickable ancestor;
        // otherwise the first shown TextView whose text equals the name, ignoring case, is used.
        val view = roots.firstNotNullOfOrNull { root -> if (id != 0) root.findViewById<View>(id)?.takeIf { it.isShown }?.let(::clickable) else null }
            ?: roots.firstNotNullOfOrNull { find(it) { v -> v.isShown && (v as? TextView)?.text?.toString().equals(name, true) } }
        // A miss only prints a warning, so the run goes on with the next argument.
        if (view == null) println("!! nothing to tap named '$name'")
        else { println(">> tap '$name'"); view.performClick() }
    }

    /** A finger on [v] taps the nearest clickable view around it (a list row for its title). */
    private fun clickable(v: View) = generateSequence(v) { it.parent as? View }.firstOrNull { it.isClickable } ?: v

    /**
     * Depth-first in child order; the first match wins and is replaced by its nearest clickable
     * ancestor.
     */
    private fun find(v: View, match: (View) -> Boolean): View? {
        if (match(v)) return clickable(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), match)?.let { return it }
        return null
    }

    private fun show(activity: Activity, after: String) {
        println("=== ${activity.javaClass.simpleName} after '$after' ===")
        dump(activity.window.decorView, 0)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("--- dialog ${it.javaClass.simpleName} ---")
            dump(it.window!!.decorView, 0)
        }
        ShadowToast.getTextOfLatestToast()?.let { println("--- latest toast: \"$it\"") }
        val downloads = activity.getSystemService(DownloadManager::class.java)
        shadowOf(downloads).requestCount.takeIf { it > 0 }?.let { println("--- downloads enqueued: $it") }
    }

    private fun dump(v: View, depth: Int) {
        // Views that are not VISIBLE are skipped together with their whole subtree.
        if (v.visibility != View.VISIBLE) return
        // An id without a resource entry name prints nothing instead of failing.
        val id = if (v.id > 0) runCatching { "#" + v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        // TextViews print their text, and ImageViews print the drawable's resource name when it
        // was created from a resource.
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" }
            ?: (v as? ImageView)?.drawable?.let { shadowOf(it).createdFromResId }?.takeIf { it > 0 }
                ?.let { " <${v.resources.getResourceEntryName(it)}>" } ?: ""
        // Leaves with no id, text or image are left out, while groups always print so that the
        // nesting stays readable.
        if (id.isNotEmpty() || text.isNotEmpty() || v is ViewGroup) println("  ".repeat(depth) + v.javaClass.simpleName + id + text)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs launch() through JUnit, prints the trace of each failure and exits with 0 on
            // success, 1 otherwise.
            val result = JUnitCore.runClasses(LaunchApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
