package com.pa.pianai

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.pa.pianai.utils.AppUtils
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.server.StubServer

/** The server stand-in, started once per test JVM on the port the api_base_url setting names. */
fun startServer() {
    StubServer.start(18080)
    AppUtils.me = null
    AppUtils.token = null
}

/** Runs the main looper until [done] holds, letting background work (HTTP) finish meanwhile. */
fun idleUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not reached in $timeoutMs ms")
        Thread.sleep(20)
    }
}

fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        (if (intent == null) Robolectric.buildActivity(cls) else Robolectric.buildActivity(cls, intent)).setup().get()

/** Waits for the activity that [from] starts next and returns its intent. */
fun nextStarted(from: Activity): Intent {
    var next: Intent? = null
    idleUntil { next = shadowOf(from).nextStartedActivity; next != null }
    return next!!
}

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

/** Views under [root] showing [text] exactly. */
fun viewsWithText(root: android.view.View, text: String): List<android.widget.TextView> =
        viewsOf(root, android.widget.TextView::class.java).filter { it.text.toString() == text }

/** Views under [root] of type [cls], in tree order. */
fun <T : android.view.View> viewsOf(root: android.view.View, cls: Class<T>): List<T> {
    val found = mutableListOf<T>()
    fun walk(v: android.view.View) {
        if (cls.isInstance(v)) found.add(cls.cast(v))
        if (v is android.view.ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
    }
    walk(root)
    return found
}

/** Taps the clickable view showing [text] (a tapped block around a label counts too). */
fun clickText(root: android.view.View, text: String) {
    val view = viewsWithText(root, text).map { v ->
        var c: android.view.View? = v
        while (c != null && !c.isClickable) c = c.parent as? android.view.View
        c
    }.firstOrNull { it != null } ?: throw AssertionError("no clickable \"$text\"")
    view.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun clickText(activity: Activity, text: String) = clickText(activity.window.decorView, text)
