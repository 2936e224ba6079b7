/*
 * Test helpers: the app started as Robolectric hosts it, its console bridge, and waiting for the
 * core's threads and the main looper.
 */
package com.obleria.npf

import android.content.Intent
import android.os.Looper
import com.obleria.npf.stub.User
import com.obleria.npf.stub.bridge
import com.obleria.npf.stub.step
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

fun waitFor(what: String, done: () -> Boolean) {
    repeat(250) { if (done()) return; step() }
    fail("timed out waiting for $what")
}

fun freePort() = ServerSocket(0).use { it.localPort }

/**
 * After each test: the core outlives a test as it would the process, so the app's Core stops it
 * (and no late revive of that Core starts it again under the next test); InUse's ask, once a
 * process, is forgotten with the process. Compose's main dispatcher outlives a test too, and a
 * frame still pending when the looper is reset would leave it waiting for good, so the last
 * frames run, at once, before that.
 */
fun endTest() {
    repeat(3) { step() }
    (RuntimeEnvironment.getApplication() as NpfApp).core.stop()
    InUse::class.java.getDeclaredField("asked").apply { isAccessible = true }.setBoolean(null, false)
    ShadowChoreographer.setPaused(false)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

/** MainActivity started on the real NpfApp, with the stand-in core. */
class Started {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val app = activity.application as NpfApp
    val tabs get() = app.tabs

    init { waitFor("console") { shadowOf(app.console.webView).lastLoadedUrl != null } }

    fun bridge(name: String, vararg args: String): Any? = bridge(app, name, *args)

    fun post(json: String) { bridge("post", json); repeat(3) { step() } }

    fun info() = JSONObject(bridge("info") as String)

    /** The last script the app ran in the console page. */
    fun js(): String = shadowOf(app.console.webView).lastEvaluatedJavascript.orEmpty()

    /** What Android, the page and the user do around the app. */
    val user = User(controller)

    /** The first activity of [action] the app started since the last look. */
    fun started(action: String): Intent? = user.follow().firstOrNull { it.action == action }

    fun cmd(vararg argv: String): Pair<Int, String> {
        var out: Pair<Int, String>? = null
        app.core.cmd(argv.toList()) { code, text -> out = code to text }
        waitFor("cmd") { out != null }
        return out!!
    }

    /** Opens a tab on a console link and waits for its page to load there. */
    fun open(url: String): Tab {
        tabs.open(android.net.Uri.parse(url))
        waitFor("page on $url") { user.follow(); tabs.current?.run { isLoaded && webView.url == url } == true }
        user.follow()
        return tabs.current!!
    }
}
