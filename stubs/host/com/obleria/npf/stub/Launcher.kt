/*
 * The program's start here (Robolectric is this app's host): Robolectric builds the real NpfApp
 * from the manifest and starts MainActivity, so Core starts the core stand-in and Root is composed.
 * Then each line of standard input does what the console page, Android or the user would do, and
 * what the app shows is printed after it:
 *   info | post <json>        the console page's npfAndroid bridge
 *   cmd <argv>                the console page's command to the core (POST /v1/cmd)
 *   link <url>                a VIEW intent with a link
 *   open [new] <url>          the console page's link, or its target=_blank link, to <url>
 *   select <n> | close <n>    window n in the carousel (the tabs, then the desks)
 *   tap <words>               a touch on the control, or the open dialog's button, showing the words
 *   allow | deny              answers the open permission prompt
 *   pick <uri> ... | pick     answers the open file or folder picker; alone, cancels it
 *   drag <dx> <dy> <words>    a finger moved dx, dy (dp) from the control showing the words
 *   back                      the back key, to the activity in front
 *   signin                    the desk window in front hears that its peer asks for a sign-in
 *   download <url> | upload [multi] | media camera|mic|both | fail <code> <text> | cert <file.pem>
 *   | full | crash [console] | go [redirect] <url> | alert|confirm [console] <text>
 *                             what the current tab's page (or the console page) does
 *   shot <file.png>           a picture of the window
 *   quit
 */
package com.obleria.npf.stub

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.obleria.npf.DeskCard
import com.obleria.npf.MainActivity
import com.obleria.npf.NpfApp
import com.obleria.npf.Tab
import com.obleria.npf.pageState
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Duration
import java.util.WeakHashMap
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test fun run() {
        val user = User(Robolectric.buildActivity(MainActivity::class.java).setup())
        val app = user.app
        settle()
        show(user)
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            val windows = app.tabs.list + app.tabs.desks
            println("> $line")
            val done = when (word) {
                "info" -> { println("info: " + bridge(app, "info")); true }
                "post" -> { bridge(app, "post", rest); true }
                "cmd" -> { app.core.cmd(rest.split(' ')) { code, out -> println("cmd: $code $out") }; true }
                "link" -> { user.main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest))); true }
                "open" -> user.open(rest.removePrefix("new "), rest.startsWith("new "))
                "go" -> user.go(rest.removePrefix("redirect "), !rest.startsWith("redirect "))
                "alert", "confirm" -> user.ask(word == "confirm", rest.startsWith("console "), rest.removePrefix("console "))
                "drag" -> rest.split(' ', limit = 3).let { (x, y, w) -> user.drag(x.toFloat(), y.toFloat(), w) }
                "signin" -> user.signin()
                "select" -> when (val w = windows.getOrNull(rest.toInt())) {
                    is Tab -> { app.tabs.select(w); true }
                    is DeskCard -> { app.tabs.showDesk(w); true }
                    else -> false
                }
                "close" -> when (val w = windows.getOrNull(rest.toInt())) {
                    is Tab -> { app.tabs.close(w); true }
                    is DeskCard -> { app.tabs.closeDesk(w); true }
                    else -> false
                }
                "tap" -> user.tap(rest)
                "allow", "deny" -> user.answer(word == "allow")
                "pick" -> user.pick(rest.split(' ').filter { it.isNotEmpty() }.map(Uri::parse))
                "back" -> { user.back(); true }
                "download" -> user.download(rest)
                "upload" -> user.upload(rest == "multi")
                "media" -> user.media(rest)
                "fail" -> user.fail(rest.substringBefore(' ').toInt(), rest.substringAfter(' ', ""))
                "cert" -> user.cert(File(rest))
                "full" -> user.full()
                "crash" -> user.crash(rest == "console")
                "shot" -> { shot(user.main.get(), File(rest)); true }
                "quit" -> break
                else -> { println("unknown: $word"); true }
            }
            if (!done) println("nothing to $word")
            settle()
            show(user)
        }
        user.main.pause().stop().destroy()
    }

    private fun settle() = repeat(30) { step() }

    private fun show(user: User) {
        val app = user.app
        user.follow().forEach { i ->
            println("started: ${i.action ?: i.component?.className} ${i.dataString ?: ""} ${i.extras?.keySet()?.joinToString() ?: ""}")
        }
        val core = app.core
        val tabs = app.tabs
        val web = shadowOf(app.console.webView)
        println("core: ${if (core.consoleUrl != null) "up" else "down"} port ${core.controlPort} error ${core.error}")
        println("console: ${web.lastLoadedUrl} dark ${app.console.dark} accent #%08x lang '${tabs.lang}'".format(app.console.accent))
        println("page js: ${web.lastEvaluatedJavascript?.take(160)}")
        println("browser: ${tabs.showBrowser} carousel: ${tabs.carouselShown} current: ${tabs.current?.title} full screen: ${tabs.fullView != null}")
        println("apps button: %.2f,%.2f nav hidden: ${tabs.navHidden}".format(tabs.appsX, tabs.appsY))
        tabs.list.forEachIndexed { i, t ->
            println("tab $i: ${t.title} ${t.url} ${pageState(tabs, t)} back ${t.canGoBack} forward ${t.canGoForward}${t.failure?.let { " ($it)" } ?: ""}")
        }
        tabs.desks.forEach { println("desk: ${it.key} ${it.peer} ${it.name}${if (it.snapshot != null) " (snapshot)" else ""}") }
        tabs.downs.forEach { println("download: ${it.name} ${it.got}/${it.total}") }
        tabs.notice?.let { println("notice: $it") }
        user.front?.let { println("in front: ${it.get().javaClass.simpleName}") }
        user.dialog()?.let { d ->
            val s = shadowOf(d)
            println("dialog: ${s.title} | ${s.message} | ${buttons(d).joinToString(" / ") { it.text }}")
        }
        user.prompt()?.let { println("permission asked: ${it.requestedPermissions.joinToString()}") }
        user.picking?.let { println("picker open: ${it.intent.action}") }
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("notification: ${it.extras.getCharSequence("android.title")} | ${it.extras.getCharSequence("android.text")}")
        }
        user.got.forEach { println("page got: $it") }
        user.got.clear()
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

/**
 * What Android, a page and the user do around the running app: starts the activities that the app
 * starts in its own package, answers its permission prompts and pickers, touches its controls and
 * dialogs, makes the pages act through their own WebView clients, and plays the tabs' WebViews,
 * loading what the app asks of them.
 */
class User(val main: ActivityController<MainActivity>) {
    val app = main.get().application as NpfApp
    /** Activities started in the app's own package (the desk windows), oldest first. */
    private val opened = mutableListOf<ActivityController<out Activity>>()
    /** The one of them in front of MainActivity, if any. */
    var front: ActivityController<out Activity>? = null
        private set
    private var answered: ShadowActivity.PermissionsRequest? = null
    /** The file or folder picker the app has open. */
    var picking: ShadowActivity.IntentForResult? = null
        private set
    /** What the pages got back (chosen files, granted media, certificate and dialog answers), in order. */
    val got = mutableListOf<String>()
    /** The place in its page's history that each tab's WebView last reported a load at. */
    private val reported = WeakHashMap<WebView, Int>()
    /** A page's confirm() the app has not answered OK; Robolectric's JsResult tells no cancel. */
    private var confirming: JsResult? = null

    /**
     * The activities the app started since the last call, as Android hears of them; each one that
     * this package holds is started in front, and a picker is kept open for [pick]. What was posted
     * (a broadcast that ends a desk window) lands first, and the tabs' pages load what the app
     * asked of them.
     */
    fun follow(): List<Intent> {
        repeat(3) { step() }
        pages()
        confirming?.takeIf { shadowOf(it).wasCancelled() }?.let { confirming = null; got += "confirm false" }
        val all = mutableListOf<Intent>()
        for (s in listOf(shadowOf(main.get()), shadowOf(app))) all += generateSequence { s.nextStartedActivity }.toList().asReversed()
        while (true) {
            val r = shadowOf(main.get()).nextStartedActivityForResult ?: break
            if (r.requestCode >= 0 && r.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) picking = r
        }
        for (i in all) {
            val info = app.packageManager.resolveActivity(i, 0)?.activityInfo ?: continue
            if (info.packageName != app.packageName || info.name == MainActivity::class.java.name) continue
            val below = front ?: main
            below.pause()
            front = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity::class.java), i).setup()
            opened += front!!
            below.stop()
        }
        for (c in opened.toList()) when {
            c.get().isFinishing -> { if (c === front) toBack(c); c.destroy(); opened -= c }
            c === front && shadowOf(c.get()).isTaskMovedToBack -> toBack(c)
        }
        repeat(3) { step() }
        return all
    }

    /**
     * As each tab's WebView: an address the app loads (loadUrl) becomes the page's newest history
     * entry, and that load, or a step back or forward in the history (goBack, goForward), is
     * reported through the tab's own client, as a load that starts, adds to the history and ends.
     */
    private fun pages() {
        for (t in app.tabs.list) {
            val v = if (t.isLoaded) t.webView else continue
            val u = v.url ?: continue
            val new = v.copyBackForwardList().currentItem?.url != u
            if (new) shadowOf(v).pushEntryToHistory(u)
            val at = v.copyBackForwardList().currentIndex
            if (reported.put(v, at) == at && !new) continue
            val c = shadowOf(v).webViewClient
            c.onPageStarted(v, u, null)
            c.doUpdateVisitedHistory(v, u, false)
            c.onPageFinished(v, u)
        }
    }

    /** [c] leaves the front, and MainActivity comes back. */
    private fun toBack(c: ActivityController<out Activity>) {
        c.pause().stop()
        front = null
        main.restart().resume()
    }

    fun back() {
        val f = front?.get()
        @Suppress("DEPRECATION")
        if (f != null) f.onBackPressed() else main.get().onBackPressedDispatcher.onBackPressed()
    }

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    /** The permission prompt MainActivity has open. */
    fun prompt() = shadowOf(main.get()).lastRequestedPermission?.takeIf { it !== answered }

    /** Grants or refuses all that the open prompt asks. */
    fun answer(grant: Boolean): Boolean {
        val p = prompt() ?: return false
        answered = p
        val perms = p.requestedPermissions
        if (grant) shadowOf(app).grantPermissions(*perms) else shadowOf(app).denyPermissions(*perms)
        val r = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val a = main.get()
        shadowOf(a).receiveResult(a.packageManager.buildRequestPermissionsIntent(perms), Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(perms.size) { r }))
        return true
    }

    /** Answers the open picker with [uris]; none cancels it. */
    fun pick(uris: List<Uri>): Boolean {
        val p = picking ?: return false
        picking = null
        val data = uris.firstOrNull()?.let { first ->
            Intent().setData(first).apply {
                if (uris.size > 1) clipData = ClipData.newRawUri("", first).also { c -> uris.drop(1).forEach { c.addItem(ClipData.Item(it)) } }
            }
        }
        shadowOf(main.get()).receiveResult(p.intent, if (data != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        return true
    }

    /** Clicks the open dialog's button, else touches the on-screen control, that shows [words]. */
    fun tap(words: String): Boolean {
        dialog()?.let { d -> buttons(d).firstOrNull { words in it.text }?.let { it.performClick(); step(); return true } }
        touch(control(words) ?: return false)
        return true
    }

    private val tab: Tab? get() = app.tabs.current

    /** [v]'s page follows a link to [url] through its own client, which may let [v] load it. */
    private fun link(v: WebView, url: String, gesture: Boolean) {
        if (!shadowOf(v).webViewClient.shouldOverrideUrlLoading(v, request(Uri.parse(url), gesture))) v.loadUrl(url)
    }

    /** The current tab's page goes to [url]: a link the user touched ([gesture]) or its script. */
    fun go(url: String, gesture: Boolean): Boolean {
        link(tab?.webView ?: return false, url, gesture)
        return true
    }

    /** The console page's link to [url]; [blank] (target=_blank) opens it in a new window. */
    fun open(url: String, blank: Boolean): Boolean {
        val v = app.console.webView
        if (!blank) { link(v, url, true); return true }
        return window(v) { link(it, url, true) } != null
    }

    /** The current tab's page, or the [console] page, calls alert() or [confirm] with [text]. */
    fun ask(confirm: Boolean, console: Boolean, text: String): Boolean {
        val v: WebView = if (console) app.console.webView else tab?.webView ?: return false
        val c = shadowOf(v).webChromeClient
        if (confirm) c.onJsConfirm(v, v.url, text, JsResult { confirming = null; got += "confirm true" }.also { confirming = it })
        else c.onJsAlert(v, v.url, text, JsResult { got += "alert ok" })
        return true
    }

    /** A finger put down on the control that shows [words], moved by [dx], [dy] dp and lifted. */
    fun drag(dx: Float, dy: Float, words: String): Boolean {
        val d = app.resources.displayMetrics.density
        touch(control(words) ?: return false, Offset(dx * d, dy * d))
        return true
    }

    /** The desk window in front hears that its peer asks the user to sign in. */
    fun signin(): Boolean {
        (front?.get() as? DeskWindow ?: return false).signin()
        return true
    }

    fun download(url: String): Boolean {
        val v = tab?.webView ?: return false
        shadowOf(v).downloadListener.onDownloadStart(url, "npf-start", null, null, -1)
        return true
    }

    fun upload(multi: Boolean): Boolean {
        val v = tab?.webView ?: return false
        shadowOf(v).webChromeClient.onShowFileChooser(v, ValueCallback { got += "files " + (it?.joinToString() ?: "none") }, fileInput(multi))
        return true
    }

    /** The page's getUserMedia from its own origin: camera, mic or both. */
    fun media(kinds: String): Boolean {
        val t = tab ?: return false
        val wants = listOfNotNull(PermissionRequest.RESOURCE_VIDEO_CAPTURE.takeIf { kinds != "mic" },
            PermissionRequest.RESOURCE_AUDIO_CAPTURE.takeIf { kinds != "camera" }).toTypedArray()
        val own = Uri.parse(t.url)
        shadowOf(t.webView).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("${own.scheme}://${own.encodedAuthority}/")
            override fun getResources() = wants
            override fun grant(r: Array<String>) { got += "media granted " + r.joinToString() }
            override fun deny() { got += "media denied" }
        })
        return true
    }

    /** The page's main-frame load fails with [code] (e.g. -6, a refused connection). */
    fun fail(code: Int, text: String): Boolean {
        val t = tab ?: return false
        shadowOf(t.webView).webViewClient.onReceivedError(t.webView, request(Uri.parse(t.url)), object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = text
        })
        return true
    }

    /** The page's https load meets the certificate in [pem]. */
    fun cert(pem: File): Boolean {
        val t = tab ?: return false
        val c = pem.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) } as X509Certificate
        shadowOf(t.webView).webViewClient.onReceivedSslError(t.webView, object : SslErrorHandler() {
            override fun proceed() { got += "certificate proceed" }
            override fun cancel() { got += "certificate cancel" }
        }, SslError(SslError.SSL_UNTRUSTED, c, t.url))
        return true
    }

    /** The page's video goes full screen. */
    fun full(): Boolean {
        val v = tab?.webView ?: return false
        shadowOf(v).webChromeClient.onShowCustomView(View(main.get()), WebChromeClient.CustomViewCallback { got += "full screen ended" })
        return true
    }

    /** The renderer of the current tab's page, or of the console page, crashes. */
    fun crash(console: Boolean): Boolean {
        gone(if (console) app.console.webView else tab?.webView ?: return false)
        return true
    }
}

/**
 * [v]'s page opens a window on a touch: the window its chrome client made, if it made one; [opened]
 * runs on it once it is handed back.
 */
fun window(v: WebView, opened: (WebView) -> Unit = {}): WebView? {
    val to = v.WebViewTransport()
    val m = Message.obtain(Handler(Looper.getMainLooper())) { to.webView?.let(opened) }.apply { obj = to }
    return if (shadowOf(v).webChromeClient.onCreateWindow(v, false, true, m)) to.webView else null
}

/** [v]'s renderer dies; true when its client handled that, false when Android would kill the app. */
fun gone(v: WebView) = shadowOf(v).webViewClient.onRenderProcessGone(v, object : RenderProcessGoneDetail() {
    override fun didCrash() = true
    override fun rendererPriorityAtExit() = 0
})

/** A main-frame request for [url], started by a touch ([gesture]) or by the page itself. */
fun request(url: Uri, gesture: Boolean = false) = object : WebResourceRequest {
    override fun getUrl() = url
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = gesture
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** A page's file input: any type, one file or [multi]ple. */
fun fileInput(multi: Boolean) = object : WebChromeClient.FileChooserParams() {
    override fun getMode() = if (multi) MODE_OPEN_MULTIPLE else MODE_OPEN
    override fun getAcceptTypes() = arrayOf("*/*")
    override fun isCaptureEnabled() = false
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
}

fun buttons(d: AlertDialog) = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
    .mapNotNull { d.getButton(it) }.filter { it.visibility == View.VISIBLE }

private fun find(v: View): RootForTest? = v as? RootForTest
    ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

/** The host draws no frames, so a window's layout is brought up to date before it is read. */
private fun lay(root: RootForTest) = (root as View).run {
    forceLayout()
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    layout(left, top, right, bottom)
}

private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::nodes)

private fun words(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
    n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::words)

/**
 * The clickable node that shows [text], as its label or among its texts, in the topmost window
 * (a menu above the screen) that has one.
 */
fun control(text: String): Pair<RootForTest, SemanticsNode>? =
    WindowManagerGlobal.getInstance().windowViews.asReversed().mapNotNull(::find).firstNotNullOfOrNull { root ->
        lay(root)
        nodes(root.semanticsOwner.unmergedRootSemanticsNode)
            .firstOrNull { n -> SemanticsActions.OnClick in n.config && words(n).any { text in it } }?.let { root to it }
    }

/** A finger put down on the control's centre and moved by [by] before it lifts. */
fun touch(at: Pair<RootForTest, SemanticsNode>, by: Offset = Offset.Zero) {
    val (root, n) = at
    val from = n.boundsInRoot.center
    val start = SystemClock.uptimeMillis()
    fun send(action: Int, p: Offset) {
        val e = MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, p.x, p.y, 0)
        (root as View).dispatchTouchEvent(e)
        e.recycle()
        step()
        lay(root)
    }
    send(MotionEvent.ACTION_DOWN, from)
    if (by != Offset.Zero) for (i in 1..8) send(MotionEvent.ACTION_MOVE, from + by * (i / 8f))
    send(MotionEvent.ACTION_UP, from + by)
    repeat(10) { step() }
}

/**
 * Lets the core's threads answer and the main thread run what they posted. Frames come as the
 * clock moves, as on a device; unpaused, Robolectric runs each asked-for frame at once, and an open
 * menu, which asks for one each frame, would never let the looper go idle.
 */
fun step() {
    ShadowChoreographer.setPaused(true)
    Thread.sleep(20)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
}

/** Calls the console page's npfAndroid bridge as the page would. */
fun bridge(app: NpfApp, name: String, vararg args: String): Any? {
    val b = shadowOf(app.console.webView).getJavascriptInterface("npfAndroid")
    val m = b.javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }
    return m.invoke(b, *args)
}
