/*
 * Test helpers: the app started as Robolectric hosts it, its console bridge, and waiting for the
 * core's threads and the main looper.
 */
package com.obleria.npf

import android.content.Intent
import android.os.Looper
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Lets the core's threads answer and the main thread run what they posted. */
fun step() {
    Thread.sleep(20)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
}

fun waitFor(what: String, done: () -> Boolean) {
    repeat(250) { if (done()) return; step() }
    fail("timed out waiting for $what")
}

fun freePort() = ServerSocket(0).use { it.localPort }

/** MainActivity started on the real NpfApp, with the stand-in core. */
class Started {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val app = activity.application as NpfApp
    val tabs get() = app.tabs

    init { waitFor("console, core: ${app.core.error} ${app.core.consoleUrl} ${Npf.running()}") { shadowOf(app.console.webView).lastLoadedUrl != null } }

    fun bridge(name: String, vararg args: String): Any? {
        val b = shadowOf(app.console.webView).getJavascriptInterface("npfAndroid")
        return b.javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(b, *args)
    }

    fun post(json: String) { bridge("post", json); repeat(3) { step() } }

    fun info() = JSONObject(bridge("info") as String)

    /** The last script the app ran in the console page. */
    fun js(): String = shadowOf(app.console.webView).lastEvaluatedJavascript.orEmpty()

    fun started(action: String): Intent? {
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: return null
            if (i.action == action) return i
        }
    }

    fun cmd(vararg argv: String): Pair<Int, String> {
        var out: Pair<Int, String>? = null
        app.core.cmd(argv.toList()) { code, text -> out = code to text }
        waitFor("cmd") { out != null }
        return out!!
    }

    /** Opens a tab on a console link and waits for it to be current. */
    fun open(url: String): Tab {
        tabs.open(android.net.Uri.parse(url))
        waitFor("tab on $url") { tabs.current?.url == url }
        return tabs.current!!
    }
}
