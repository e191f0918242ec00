/*
 * Drives the app screen by screen inside a Robolectric test. start() starts StubServer on port
 * 18080, then loops: it builds the activity named by the current intent, idles the main looper
 * until that activity starts another one or 12 seconds pass, and then prints and saves the screen
 * it got. The intent that screen started becomes the next one to follow. main runs the same test
 * through JUnitCore, prints failure traces, stops the server and exits with 0 on success or 1
 * otherwise.
 */
package com.pa.pianai.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stub.server.StubServer
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: the server stand-in on this machine, then the manifest's launcher activity in Robolectric,
 * following each screen it opens and writing what it shows (view tree as text, PNG of the window to
 * target/start/) until it rests on a screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        StubServer.start(18080)
        val app = RuntimeEnvironment.getApplication()
        // This is null when the manifest has no launcher entry, and then the loop never runs and
        // no screen is written.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val out = File("target/start").apply { mkdirs() }
        var n = 0
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            // setup() takes the activity through create, start, postCreate, resume and visible, so
            // its views are laid out before the wait.
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            // Cleared so that only an activity started by this screen ends the wait early.
            intent = null
            val end = System.currentTimeMillis() + 12000
            while (intent == null && System.currentTimeMillis() < end) {
                // The paused main looper runs posted work only when idled, so callbacks that start
                // the next activity run here.
                shadowOf(Looper.getMainLooper()).idle()
                intent = shadowOf(activity).nextStartedActivity
                // Gives background threads time to post to the main looper between idles.
                Thread.sleep(20)
            }
            n++
            val name = cls.simpleName
            println("== screen $n: $name" + if (activity.isFinishing) " (finishing)" else "")
            dump(activity.window.decorView, "  ")
            val root = activity.window.decorView
            // createBitmap rejects a width or height of 0, which a window that was never laid out
            // would have.
            val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // For example, screen 3 of MainActivity is saved as 03-MainActivity.png, so the files
            // sort in the order visited.
            File(out, "%02d-%s.png".format(n, name)).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            if (intent == null) println("== rests on $name")
        }
    }

    private fun dump(v: View, indent: String) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (v.visibility != View.VISIBLE) return
        // Any TextView subclass also prints its text and, when one is set, its hint.
        val text = (v as? TextView)?.let { " \"${it.text}\"" + (it.hint?.let { h -> " hint=\"$h\"" } ?: "") } ?: ""
        println("$indent${v.javaClass.simpleName}$text")
        if (v is ViewGroup) (0 until v.childCount).forEach { dump(v.getChildAt(it), "$indent  ") }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            // start() in the test never stops the server, so it is stopped here before the process
            // exits.
            StubServer.stop()
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
