/*
 * The program's start here (Robolectric is this app's host): Robolectric builds the real NpfApp
 * from the manifest and starts MainActivity, so Core starts the core stand-in and Root is composed.
 * Then each line of standard input does what the console page or the user would do, and what the
 * app shows is printed after it:
 *   info | post <json>        the console page's npfAndroid bridge
 *   link <url>                a VIEW intent with a link
 *   open <url>                a console link to a forwarded resource (a tab opens on it)
 *   select <n> | close <n>    tab n in the carousel
 *   back                      the back key
 *   shot <file.png>           a picture of the window
 *   quit
 */
package com.obleria.npf.stub

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import com.obleria.npf.MainActivity
import com.obleria.npf.NpfApp
import com.obleria.npf.pageState
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test fun run() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val app = activity.application as NpfApp
        settle()
        show(activity, app)
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            println("> $line")
            when (word) {
                "info" -> println("info: " + bridge(app, "info"))
                "post" -> bridge(app, "post", rest)
                "link" -> controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
                "open" -> app.tabs.open(Uri.parse(rest))
                "select" -> app.tabs.list.getOrNull(rest.toInt())?.let(app.tabs::select)
                "close" -> app.tabs.list.getOrNull(rest.toInt())?.let(app.tabs::close)
                "back" -> activity.onBackPressedDispatcher.onBackPressed()
                "shot" -> shot(activity, File(rest))
                "quit" -> break
                else -> println("unknown: $word")
            }
            settle()
            show(activity, app)
        }
        controller.pause().stop().destroy()
    }

    private fun settle() = repeat(30) { step() }

    private fun show(activity: MainActivity, app: NpfApp) {
        val core = app.core
        val tabs = app.tabs
        val web = shadowOf(app.console.webView)
        println("core: ${if (core.consoleUrl != null) "up" else "down"} port ${core.controlPort} error ${core.error}")
        println("console: ${web.lastLoadedUrl} dark ${app.console.dark} accent #%08x lang '${tabs.lang}'".format(app.console.accent))
        println("page js: ${web.lastEvaluatedJavascript?.take(160)}")
        println("browser: ${tabs.showBrowser} carousel: ${tabs.carouselShown} current: ${tabs.current?.title}")
        tabs.list.forEachIndexed { i, t -> println("tab $i: ${t.title} ${t.url} ${pageState(tabs, t)}${t.failure?.let { " ($it)" } ?: ""}") }
        tabs.desks.forEach { println("desk: ${it.key} ${it.peer} ${it.name}") }
        tabs.downs.forEach { println("download: ${it.name} ${it.got}/${it.total}") }
        tabs.notice?.let { println("notice: $it") }
        for (s in listOf(shadowOf(activity), shadowOf(app))) while (true) {
            val i = s.nextStartedActivity ?: break
            println("started: ${i.action ?: i.component?.className} ${i.dataString ?: ""} ${i.extras?.keySet()?.joinToString() ?: ""}")
        }
    }

    private fun shot(activity: MainActivity, file: File) {
        val v = activity.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        file.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("shot: $file ${b.width}x${b.height}")
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val r = JUnitCore.runClasses(Launcher::class.java)
            r.failures.forEach { println(it.trace) }
            System.exit(if (r.wasSuccessful()) 0 else 1)
        }
    }
}

/** Lets the core's threads answer and the main thread run what they posted. */
fun step() {
    Thread.sleep(20)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
}

/** Calls the console page's npfAndroid bridge as the page would. */
fun bridge(app: NpfApp, name: String, vararg args: String): Any? {
    val b = shadowOf(app.console.webView).getJavascriptInterface("npfAndroid")
    val m = b.javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }
    return m.invoke(b, *args)
}
