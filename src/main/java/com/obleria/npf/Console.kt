/*
 * Hosts the console web UI in one lazily built WebView and ties it to the rest of the app. load()
 * navigates it, the WebViewClient tracks the main-frame URL, and onPageFinished pushes state, any
 * pending test script, queued pay results and the pending link into the page. Links that are not
 * the console are routed out to tabs or an outside app, and popups get throwaway WebViews whose
 * only job is to catch their first http(s) URL. The page calls back through the npfAndroid bridge,
 * which answers only while the main frame is on the loaded console's origin. A killed renderer
 * drops the WebView and bumps the Compose state that observers use to rebuild it.
 */
package com.obleria.npf

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * The minimum Android System Chrome major version this app's browser surface is willing to rely on.
 * Older versions are reported through [Console]'s `tooOld`.
 */
const val MIN_CHROME: Int = 111

// Console: loads the NPF web UI in a WebView with a JavaScript bridge.
class Console(private val core: Core, private val tabs: Tabs, private val album: Album, private val pay: Pay) {

    /**
     * Bridge calls arrive off the main thread, so post() uses this handler to run their effects on
     * the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Recomputed on every read, so it follows configuration changes: a smallest width of 600dp or
     * more gives "pad", and 411dp gives "phone".
     */
    private val device get() = if (tabs.context.resources.configuration.smallestScreenWidthDp >= 600) "pad" else "phone"

    // The renderer can be killed by the system: each death bumps restarts so the WebView is
    // rebuilt; a second death within 30s sets gone instead.
    var restarts by mutableIntStateOf(0)
        private set
    var gone by mutableStateOf(false)
        private set

    /**
     * Null until webView is first read, and null again after rendererGone().
     */
    private var view: WebView? = null
    /**
     * Cleared before it runs in onPageFinished, so each script runs at most once.
     */
    var testJS: String? = null
    private var loaded: String? = null  // start + url last loaded; reload only when it changes
    /**
     * The insets reach the page only through state(), on the next sendState() or info().
     */
    var insetTop = 0f
    var insetBottom = 0f
    /**
     * The elapsedRealtime of the last renderer death; 0 means none yet.
     */
    private var lastGone = 0L
    @Volatile private var mainUrl: Uri? = null    // most recent main-frame document, also read by the JS bridge thread
    @Volatile private var home: Uri? = null       // the console root this Console loaded

    // theme reported by the console page through the bridge
    var dark by mutableStateOf(false)
        private set
    var accent by mutableStateOf(0xFF2563EB.toInt())
        private set

    // Chrome major version of the system WebView when it is below MIN_CHROME, else null.
    val tooOld: Int? by lazy {
        // A user agent with "Chrome/110" gives 110 (below 111); "Chrome/120", no match, or an
        // exception gives null. lazy means this is worked out only once.
        try {
            Regex("Chrome/(\\d+)").find(android.webkit.WebSettings.getDefaultUserAgent(tabs.context))
                ?.groupValues?.get(1)?.toIntOrNull()
        } catch (_: Exception) {
            null
        }?.takeIf { it < MIN_CHROME }
    }

    /**
     * After rendererGone() clears view, the next read builds a fresh WebView.
     */
    val webView: WebView get() = view ?: make().also { view = it }

    fun goBack(): Boolean {
        // Returns false when there is no view or no history, so the caller can handle back itself.
        val v = view ?: return false
        if (!v.canGoBack()) return false
        v.goBack()
        return true
    }

    // Drops the dead WebView; a second death within 30s is a crash loop and is shown as gone
    // instead of restarting forever.
    private fun rendererGone() {
        // The view is taken out of its parent before it is destroyed, so no layout keeps a dead
        // WebView.
        view?.let { v ->
            (v.parent as? ViewGroup)?.removeView(v)
            v.destroy()
        }
        view = null
        // Cleared so the next load() with the same start and url is not skipped as already loaded.
        loaded = null
        val now = SystemClock.elapsedRealtime()
        // Deaths at 10s and then 35s are 25s apart, so gone is set. Deaths at 10s and then 50s
        // bump restarts. The first death always restarts, because lastGone is still 0.
        if (lastGone != 0L && now - lastGone < 30_000) gone = true else restarts++
        lastGone = now
    }

    fun retry() {
        // lastGone is left as it is, so another death within 30s of the last one sets gone again.
        gone = false
        restarts++
    }

    private fun make(): WebView {
        val w = WebView(tabs.context)
        with(w.settings) {
            javaScriptEnabled = true  // the web UI is written in JavaScript
            domStorageEnabled = true
            // onCreateWindow below is called only while multiple windows are supported.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
        }
        // Every bridge method checks ours() before it acts.
        w.addJavascriptInterface(Bridge(), "npfAndroid")
        w.webViewClient = object : WebViewClient() {
            // tracks the main-frame document for ours(); the request itself is not altered
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // Written here and in onPageStarted and read by the bridge, which is why mainUrl
                // is volatile.
                if (request.isForMainFrame) mainUrl = request.url
                return null
            }
            // only the console itself stays in the page; every other link is routed out
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                // Returning false lets the WebView load console URLs itself; anything else is
                // cancelled and routed.
                if (isConsole(url)) return false
                route(request.url)
                return true
            }
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                mainUrl = url?.let(Uri::parse)
            }
            override fun onPageFinished(view: WebView, url: String?) {
                // State goes first, so npfApp is filled in before the test script, pay results and
                // link run against it.
                sendState()
                testJS?.also { testJS = null; view.evaluateJavascript(it, null) }
                sendPayResults()
                sendLink()
            }
            // a failed main-frame load asks the core to revive the engine
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame failures trigger a revive; failed subresources are ignored.
                if (request.isForMainFrame) main.post { core.revive() }
            }
            // The renderer was killed; report it handled so the app itself keeps running.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // A popup's dead renderer is only destroyed; only the main view goes through
                // rendererGone().
                if (view == this@Console.view) rendererGone() else view.destroy()
                return true
            }
        }
        w.webChromeClient = object : WebChromeClient() {
            // target=_blank and window.open() get a throwaway WebView that exists only to capture its URL
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                val popup = WebView(tabs.context)
                // One flag shared by the popup, its nested window and both timers, so at most one
                // URL is routed per window.
                val taken = booleanArrayOf(false)
                fun take(uri: Uri, nested: WebView? = null): Boolean {
                    // Non-http(s) URLs return false and are left for the popup to load itself; the
                    // first http(s) URL is routed, and later ones are cancelled without routing.
                    if (uri.scheme != "http" && uri.scheme != "https") return false
                    // The destroys are posted rather than done inside the WebView's own callback.
                    if (!taken[0]) { taken[0] = true; route(uri); main.post { popup.destroy(); nested?.destroy() } }
                    return true
                }
                popup.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest) = take(r.url)
                    // A popup's or nested window's dead renderer is only destroyed, as in the main client.
                    override fun onRenderProcessGone(v: WebView, d: RenderProcessGoneDetail) = true.also { v.destroy() }
                }
                // a popup that itself opens a window on a user gesture gets its URL captured the same way
                popup.webChromeClient = object : WebChromeClient() {
                    override fun onCreateWindow(v: WebView, d: Boolean, g: Boolean, msg: Message): Boolean {
                        // A nested window is refused once a URL was taken or when it has no user
                        // gesture.
                        if (taken[0] || !g) return false
                        val next = WebView(tabs.context)
                        next.webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest) = take(r.url, next)
                            // The URL is also caught at page start, in case the nested window
                            // loads without a navigation callback.
                            override fun onPageStarted(v: WebView, url: String?, favicon: Bitmap?) { url?.let { take(Uri.parse(it), next) } }
                            override fun onRenderProcessGone(v: WebView, d: RenderProcessGoneDetail) = true.also { v.destroy() }
                        }
                        (msg.obj as WebView.WebViewTransport).webView = next
                        msg.sendToTarget()
                        main.postDelayed({
                            if (!taken[0]) {
                                // After 200ms, a nested window with no URL at all is destroyed and
                                // marks the flag taken, so the popup routes nothing more after
                                // that.
                                if (next.url == null && next.originalUrl == null) { taken[0] = true; next.destroy() }
                            }
                        }, 200)
                        return true
                    }
                }
                // a popup that never navigates is dropped after a minute
                main.postDelayed({ if (!taken[0]) { taken[0] = true; popup.destroy() } }, 60_000)
                (resultMsg.obj as WebView.WebViewTransport).webView = popup
                // Hands the popup to the opening page as its new window.
                resultMsg.sendToTarget()
                return true
            }
            // JS dialogs are shown through the app's own dialog
            override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
                // The dialog callback's argument is ignored, so an alert always confirms once the
                // dialog ends.
                tabs.ask(tabs.str(R.string.product), message ?: "", "OK", null) { result.confirm() }
                return true
            }
            override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
                // OK confirms and Cancel cancels, so window.confirm() returns true or false to be
                // read by the page.
                tabs.ask(tabs.str(R.string.product), message ?: "", "OK", tabs.str(R.string.cancel)) { ok ->
                    if (ok) result.confirm() else result.cancel()
                }
                return true
            }
        }
        return w
    }

    // ------------------------------------------------------------------
    // HTML loading
    // Load the WebUI HTML into the WebView.
    fun load(url: String, start: Int) {
        val key = "$start $url"
        if (key == loaded) return // same start and url: already loaded
        loaded = key
        // home and mainUrl are set before loadUrl so ours() is already true while the first page
        // loads.
        home = Uri.parse(url)
        mainUrl = home
        webView.loadUrl(url)
    }

    // bridge ---------------------------------------------------------------
    // JS → native calls.

    private fun isConsole(uri: Uri) = uri.host == "127.0.0.1" && uri.port == core.controlPort

    // bridge calls are honoured only while the main frame is on the loaded console's origin
    private fun ours(): Boolean {
        // Before any load(), or without a known main frame, every bridge call is refused.
        val h = home ?: return false
        val m = mainUrl ?: return false
        // Only scheme, host and port are compared; the path and query may differ.
        return m.scheme == h.scheme && m.host == h.host && m.port == h.port
    }

    /**
     * Shared by sendState() and info(), which adds more fields to it.
     */
    private fun state() = JSONObject()
        .put("pages", tabs.count)
        .put("browser", tabs.showBrowser)
        .put("inset", JSONObject().put("top", insetTop).put("bottom", insetBottom))
        .put("album", album.json())
        .put("folders", Folders.json())

    fun sendState() {
        // The guard makes this a no-op on pages without npfApp. Otherwise the state is merged into
        // npfApp and an npfapp event is fired.
        view?.evaluateJavascript("window.npfApp && (Object.assign(npfApp, ${state()}), dispatchEvent(new Event('npfapp')))", null)
    }

    // Pay results the page hasn't acknowledged yet; each is queued again until a dispatch returns true.
    private val payResults = mutableListOf<JSONObject>()

    fun payResult(detail: JSONObject) { payResults.add(detail); sendPayResults() }

    private fun sendPayResults() {
        val v = view ?: return // retained for the next load
        // A snapshot is taken and the queue cleared first; callbacks come later and re-queue any
        // result the page did not take, so it is sent again on the next load.
        val pending = payResults.toList()
        payResults.clear()
        pending.forEach { r ->
            v.evaluateJavascript("!!window.npfApp && (dispatchEvent(new CustomEvent('npfpay', {detail: $r})), true)") { done ->
                if (done != "true") payResults.add(r)
            }
        }
    }

    // A pending page link, retained for the next load and cleared only when the page confirms
    // this same link, so a newer open() is not lost to an older dispatch.
    private var link: String? = null

    /**
     * A newer open() overwrites a link that has not been confirmed yet.
     */
    fun open(route: String) { link = route; sendLink() }

    private fun sendLink() {
        val v = view ?: return // retained for the next load
        val r = link ?: return
        // The quoted hash is a JS string literal; route "pay/ok" sets location.hash to "#pay/ok".
        v.evaluateJavascript("!!window.npfApp && (location.hash = ${JSONObject.quote("#$r")}, true)") { done ->
            if (done == "true" && link == r) link = null
        }
    }

    private fun route(uri: Uri) {
        // core.isForward decides between an in-app tab and an outside app.
        if (core.isForward(uri)) tabs.open(uri) else tabs.openOutside(uri)
    }

    // Runs now if the page has finished loading, otherwise after the next page load.
    fun test(js: String) {
        val v = view
        // A progress of 100 and a non-null url count as loaded; otherwise the script waits for
        // onPageFinished.
        if (v != null && v.progress == 100 && v.url != null) v.evaluateJavascript(js, null) else testJS = js
    }

    private inner class Bridge {
        @JavascriptInterface fun info(): String {
            // Off the console origin this returns "{}", so the token and other fields go only to
            // the console page.
            if (!ours()) return "{}"
            return state()
                .put("platform", "android").put("version", BuildConfig.VERSION_NAME).put("device", device)
                .put("token", core.token)
                .put("desk", Desk.available).put("deskActions", JSONArray(Desk.actions))
                .put("pay", JSONArray(pay.channels)).toString()
        }
        @JavascriptInterface fun post(json: String) {
            if (!ours()) return
            // Malformed JSON is ignored without error.
            val cmd = try { JSONObject(json) } catch (_: Exception) { return }
            // The command is parsed on the bridge thread and acted on on the main thread; an
            // unknown cmd does nothing.
            main.post { when (cmd.optString("cmd")) {
                "nav" -> { tabs.navBottom = cmd.optDouble("bottom", 0.0).toFloat(); tabs.navLeading = cmd.optDouble("leading", 0.0).toFloat() }
                "console" -> tabs.hide()
                "pages" -> tabs.pagesTapped()
                "theme" -> { dark = cmd.optBoolean("dark"); try { accent = Color.parseColor(cmd.optString("accent")) } catch (_: RuntimeException) {} }
                "lang" -> tabs.consoleLang(cmd.optString("lang"))
                "names" -> tabs.consoleNames(cmd.optJSONObject("names"))
                "share" -> tabs.context.startActivity(
                    Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, cmd.optString("title")).putExtra(Intent.EXTRA_TEXT, cmd.optString("text"))
                        .let { Intent.createChooser(it, cmd.optString("title")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                )
                "pay" -> pay.command(cmd)
                "album" -> album.command(cmd, tabs.permissionAsker)
                "desk" -> tabs.openDesk(cmd.optString("action"), cmd.optString("id"))
                "launch" -> Launches.parse(cmd.optString("url"), cmd.optInt("port", -1), cmd.optString("name"), cmd.optString("node"))?.let { InUse.launch(tabs, it) }
                "folder" -> Folders.command(cmd, tabs.fileChooser)
            } }
        }
    }
}
