/*
 * Keeps one page in a lazily built WebView and publishes its address, navigation state and failure
 * texts as Compose state for the UI. Reading webView builds the view and calls reopen(), which
 * asks tabs.core for the key's current port and loads the address there; forwarded tabs (keys with
 * "|") are reconnected and retried on a backoff. The inner Client and Chrome classes feed WebView
 * events back into the tab: a page start clears the failure, a finish records the good address,
 * and main-frame errors become failure texts through fail and trouble. Renderer death destroys the
 * view and sets gone until retry(). ownPort, set from the loaded address, is the reference for
 * request, navigation, certificate and permission checks.
 */
package com.obleria.npf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong

/**
 * One open page in its own WebView. A key containing "|" names a forwarded service.
 */
class Tab(
    val key: String,
    title: String,
    subtitle: String,
    url: String,
) {
    /** Unique within this run. */
    val id = ids.incrementAndGet()
    /**
     * Must be assigned before webView, device, reopen or any failure path runs, since they all
     * reach through it for context, strings, core and prefs; reading it unassigned throws.
     */
    lateinit var tabs: Tabs

    /** Name of the opened resource, fixed for the tab's lifetime. */
    private val resName = title

    var title by mutableStateOf(title)    // the page's own title may replace it
    var subtitle by mutableStateOf(subtitle)
    /**
     * Recomputed on every read: the peer name for the key from tabs.names, or subtitle when the
     * map has no entry.
     */
    val device: String get() = tabs.names[Windows.peerOf(key)] ?: subtitle
    /** What names this tab in an ask: device and resource. */
    val asker: String get() = if (device.isEmpty()) resName else "$device · $resName"
    /**
     * Set by load, updateUrl and finished loads, but never by a failed one.
     */
    var url by mutableStateOf(url)
        private set        // where it is / was; after a failure this keeps the last one
    var canGoBack by mutableStateOf(false)
        private set
    var canGoForward by mutableStateOf(false)
        private set
    var loading by mutableStateOf(false)
        private set
    /** Why the page could not be shown, or null. */
    var failure by mutableStateOf<String?>(null)
        private set
    /**
     * Set only by a main-frame error and cleared by the next onPageStarted; while set, url, good
     * and title are left alone and takeSnapshot does nothing.
     */
    private var failedLoad = false   // onPageFinished after a failed load mustn't re-show success
    /** The load error, when one exists; a later diagnosis applies only while it is unchanged. */
    var failureDetail by mutableStateOf<String?>(null)
        private set
    /** Short failure wording for the tab strip. */
    var failureShort by mutableStateOf<String?>(null)
        private set
    /** One-line failure for the toolbar and overview. */
    var failureLine by mutableStateOf<String?>(null)
        private set

    /** The last address that finished loading. */
    private var good: String? = null

    /** One automatic reconnect per successful load, so a refused connection cannot loop. */
    private var mended = false

    /**
     * Guards reopen() so only one port lookup or reconnect runs at a time; cleared when the lookup
     * or reconnect answers.
     */
    var reopening by mutableStateOf(false)
        private set
    var snapshot by mutableStateOf<ImageBitmap?>(null)
        private set

    /**
     * The renderer process serving this tab died. Its WebView is already destroyed and must not be
     * touched again. retry() clears this.
     */
    var gone by mutableStateOf(false)
        private set

    var seen: Long = 0
    /** One leave-prompt at a time per tab. */
    private var asking = false

    /**
     * Null until webView is first read, and again after destroy(); isLoaded reports exactly this.
     */
    private var view: WebView? = null
    /** A WebView profile of its own, so cookies and storage stay per tab. */
    private val profileName = if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) profile(key) else null
    /** Port the page was loaded from; requests and permissions are judged against it. */
    @Volatile private var ownPort = Uri.parse(url).port
    val isLoaded: Boolean get() = view != null

    /**
     * The same blockRequest test that shouldInterceptRequest applies, judged against the current
     * ownPort.
     */
    fun mayLoad(u: Uri): Boolean = !Nav.blockRequest(u.host, u.port, ownPort)

    /** Cookies from the tab's own profile when it has one. */
    fun cookies(u: String): String? =
        if (profileName != null) ProfileStore.getInstance().getProfile(profileName)?.cookieManager?.getCookie(u)
        else CookieManager.getInstance().getCookie(u)

    /**
     * The view is stored before reopen() runs, because reopen ends in load(), which calls
     * view?.loadUrl; with view still null that load would be lost.
     */
    val webView: WebView get() = view ?: make().also {
        view = it
        reopen()   // a new view starts by finding out where its page is now
    }

    /**
     * The profile is created before setProfile so the call finds it, and it is assigned before the
     * view loads anything.
     */
    private fun make(): WebView = WebView(tabs.context).apply {
        profileName?.let {
            ProfileStore.getInstance().getOrCreateProfile(it)
            WebViewCompat.setProfile(this, it)
        }
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            builtInZoomControls = true
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
        }
        webViewClient = Client()
        webChromeClient = Chrome()
        // Inside this listener `url` and `loadUrl` belong to the WebView, so the page is reloaded
        // only when the view itself has moved off the last good address; the tab's url is reset
        // explicitly and saved.
        setDownloadListener { u, ua, cd, mime, _ ->
            tabs.download(this@Tab, u, ua, cd, mime)
            // Stay on the last good page after handing off a download.
            val safe = good
            if (safe != null) {
                this@Tab.url = safe
                tabs.save()
                if (url != safe) loadUrl(safe)
            }
        }
    }

    /**
     * url and ownPort are updated even for a dead or unbuilt tab, so that when a view is built
     * later, reopen() loads this address.
     */
    fun load(u: String) {
        url = u
        ownPort = Uri.parse(u).port
        if (gone) return        // a dead process has nothing to load; retry() handles it
        clearFailure()
        view?.loadUrl(u)
    }

    /**
     * Find the port a forwarded tab is reachable on now and load it there. A forwarded tab without a
     * port is reconnected; failed reconnects are retried on the RETRY_MS schedule.
     */
    fun reopen() {
        // Also covers a view built while a lookup is already running: the second call returns and
        // the first one's answer does the load.
        if (reopening || gone) return   // a dead tab is retry()'s business
        reopening = true
        tabs.core.port(key) { now ->
            val uri = Uri.parse(url)
            // A forwarded key with no current port: show "reconnecting" while tabs.core tries to
            // bring the forward back on its old port.
            if (now == null && key.contains("|")) {
                fail(tabs.str(R.string.reconnecting, device), R.string.short_reconnecting, R.string.short_reconnecting)
                tabs.core.reopenForward(key, uri.port) { freshPort, why ->
                    reopening = false
                    if (freshPort != null) { tries = 0; load(onPort(uri, freshPort)) }
                    else {
                        tabs.core.revive()
                        // Only the part before the first ":" picks the wording, so
                        // "need_account:x" selects the account text; a reason without a colon is
                        // matched whole.
                        when (why.substringBefore(":")) {
                            "need_account" -> fail(tabs.str(R.string.page_need_account, device), R.string.short_need_account, R.string.line_need_account)
                            "terminal_unverified" -> fail(tabs.str(R.string.page_unverified, device), R.string.short_unverified, R.string.line_unverified)
                            else -> fail(tabs.str(R.string.reconnect_retry, device, why), R.string.short_away, R.string.line_away)
                        }
                        // tries is post-incremented and capped at the last index: the first
                        // failure waits 2000 ms, then 4000, 8000, 15000, and the fifth and every
                        // later one 30000.
                        val delay = RETRY_MS[minOf(tries++, RETRY_MS.size - 1)]
                        main.postDelayed({
                            // The loop stops once the tab has recovered or has been removed from
                            // tabs.list.
                            if (failure != null && tabs.list.contains(this@Tab)) reopen()
                        }, delay)
                    }
                }
                return@port
            }
            reopening = false
            tries = 0
            load(if (now != null && now != uri.port) onPort(uri, now) else url)
        }
    }

    /** The same address on another port; hosts that are not page hosts go to loopback. */
    private fun onPort(u: Uri, p: Int): String =
        u.buildUpon().encodedAuthority("${if (Nav.isPageHost(u.host)) u.host else "127.0.0.1"}:$p").build().toString()

    /**
     * Consecutive failed reconnects, used as the index into RETRY_MS; reset to 0 whenever a port
     * is found.
     */
    private var tries = 0

    /** Reopen a forwarded tab whose port has moved or gone away. */
    fun checkForward() {
        // Only loaded forwarded tabs are checked; an unbuilt view gets a fresh reopen when it is
        // built anyway.
        if (view == null || !key.contains("|")) return
        // A failed tab skips the lookup, since reopen() does its own.
        if (failure != null) { reopen(); return }
        tabs.core.port(key) { now ->
            if (now == null || now != Uri.parse(url).port) reopen()
        }
    }

    /**
     * detail is passed through unchanged so the diagnose callback can compare failureDetail with
     * it.
     */
    private fun trouble(why: Core.PageTrouble, detail: String) {
        when (why) {
            Core.PageTrouble.GONE -> fail(tabs.str(R.string.page_gone, device, resName), R.string.short_gone, R.string.line_gone, detail)
            Core.PageTrouble.NO_SERVICE -> fail(tabs.str(R.string.page_no_service, device, resName), R.string.short_no_service, R.string.line_no_service, detail)
            Core.PageTrouble.AWAY -> fail(tabs.str(R.string.page_away, device), R.string.short_away, R.string.line_away, detail)
            Core.PageTrouble.BROKEN -> fail(tabs.str(R.string.page_broken, device), R.string.short_broken, R.string.line_broken, detail)
        }
    }

    /**
     * All four fields are set together; a failure without detail clears an older detail, which
     * also voids any pending diagnosis for it.
     */
    private fun fail(text: String, short: Int, line: Int, detail: String? = null) { failure = text; failureShort = tabs.str(short); failureLine = tabs.str(line); failureDetail = detail }

    private fun clearFailure() { failure = null; failureShort = null; failureLine = null; failureDetail = null }

    /** Record the page's current address without loading it. */
    fun updateUrl(u: String) {
        // Unlike load(), clears no failure and touches no view.
        url = u
        ownPort = Uri.parse(u).port
    }

    /** Reload whatever went wrong: a dead process in a fresh one, a failed
     *  page by reopening, or else the page in place. */
    fun reload() {
        // After destroy() the view is null, so view?.reload() would do nothing.
        if (gone) { retry(); return }   // gone has no view to reload into
        if (failure != null) reopen()
        else view?.reload()
    }

    /**
     * The page's renderer process died: [crashed] when it crashed rather than being killed,
     * [before] when it died before the page was shown.
     */
    fun rendererGone(crashed: Boolean, before: Boolean = false) { destroy(); gone = true; loading = false; fail(tabs.str(when { before -> R.string.page_crashed_before; crashed -> R.string.page_crashed; else -> R.string.page_killed }, device.ifEmpty { title }), R.string.short_crashed, if (!crashed && !before) R.string.line_killed else R.string.line_crashed) }

    /**
     * Only clears the state; the view is still null, so the next read of webView builds a fresh
     * one and reopen() loads url.
     */
    fun retry() { if (!gone) return; gone = false; clearFailure() }

    fun goBack() { view?.goBack() }
    fun goForward() { view?.goForward() }

    /** Shrunk 2x for the overview thumbnails. */
    fun takeSnapshot() {
        val v = view ?: return
        // A zero-sized view would make createBitmap throw, and a failed or error page must not
        // replace the last good thumbnail.
        if (v.width <= 0 || v.height <= 0 || failure != null || failedLoad) return   // never poison the thumbnail
        try {
            // Half size in each dimension, e.g. a 1080×2340 view gives a 540×1170 bitmap.
            val bmp = Bitmap.createBitmap(v.width / 2, v.height / 2, Bitmap.Config.ARGB_8888)
            // Translating by the negative scroll offset draws the visible part rather than the top
            // of the document.
            v.draw(Canvas(bmp).apply { scale(0.5f, 0.5f); translate(-v.scrollX.toFloat(), -v.scrollY.toFloat()) })
            snapshot = bmp.asImageBitmap()
            tabs.saveShot(key, bmp)
        } catch (_: RuntimeException) {   // keep the old thumbnail
        }
    }

    /** The last frame from the previous run, shown until this run draws one. Never
     *  overwrites a fresh capture. */
    fun restoreSnapshot(b: Bitmap) { if (snapshot == null) snapshot = b.asImageBitmap() }

    /**
     * Fullscreen ends first, then the view leaves its parent before destroy(); with view null, the
     * next webView read builds a new one.
     */
    fun destroy() {
        tabs.endFullScreen(this)
        view?.let { it.parent.let { p -> (p as? ViewGroup)?.removeView(it) }; it.destroy() }
        view = null
    }

    private inner class Client : WebViewClient() {
        override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean =
            when (val go = Nav.decide(req.url.scheme, req.url.host, req.url.port, req.isForMainFrame, req.hasGesture(), ownPort, tabs.core.controlPort)) {
                // false lets the WebView load it itself; every other outcome returns true, so the
                // WebView does not navigate and the tab or a dialog takes over.
                Nav.Go.LOAD -> false
                Nav.Go.BLOCK -> true
                Nav.Go.TAB -> { tabs.open(req.url); true }
                Nav.Go.OUTSIDE -> { tabs.openOutside(req.url); true }
                Nav.Go.ASK_TAB, Nav.Go.ASK_OUTSIDE ->
                    { askToLeave(req.url, go == Nav.Go.ASK_TAB); true }
            }

        // Requests Nav blocks get an empty 403 instead of reaching the network.
        override fun shouldInterceptRequest(v: WebView, req: WebResourceRequest): WebResourceResponse? =
            if (Nav.blockRequest(req.url.host, req.url.port, ownPort)) {
                // A response with an empty body.
                WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))
            } else null

        /**
         * Only the tab's current view marks the tab as crashed; any other view is just detached
         * and destroyed.
         */
        override fun onRenderProcessGone(v: WebView, det: RenderProcessGoneDetail): Boolean {
            if (v === view) { rendererGone(det.didCrash()); tabs.crashed(key, true) }
            else { (v.parent as? ViewGroup)?.removeView(v); v.destroy() }
            // true = handled, so the app itself survives the dead renderer
            return true
        }

        /**
         * Each new load starts with no failure, so an earlier error text does not linger over a
         * working page.
         */
        override fun onPageStarted(v: WebView, u: String?, fav: Bitmap?) { clearFailure(); failedLoad = false; loading = true }

        /**
         * history runs even for failed loads, so the back and forward buttons stay accurate.
         */
        override fun onPageFinished(v: WebView, u: String?) {
            loading = false
            history(v)
            // An `about:` page is not this tab's address.
            if (u != null && !u.startsWith("about:") && !failedLoad) { url = u; good = u; mended = false; tabs.save(); tabs.crashed(key, false) }
        }

        // Pages that change their address without a new load still get it recorded.
        override fun doUpdateVisitedHistory(v: WebView, u: String?, reload: Boolean) {
            // Records in-page address changes, but only between loads, for real addresses, and
            // only when the address differs from the last good one.
            history(v)
            if (!loading && !failedLoad && u != null && !u.startsWith("about:") && u != good) { url = u; good = u; tabs.save() }
        }

        override fun onReceivedError(v: WebView, req: WebResourceRequest, error: WebResourceError) {
            // A main-frame error marks the load failed, so the following onPageFinished records
            // nothing.
            if (!req.isForMainFrame) return   // one dead iframe must not blank the page
            failedLoad = true
            loading = false
            // A refused connection on a forwarded tab gets one reconnect before it is reported.
            if (error.errorCode == WebViewClient.ERROR_CONNECT && !mended && key.contains("|")) { mended = true; return reopen() }
            // Falls back to the error code when the description is missing or empty.
            val detail = error.description?.toString()?.takeIf { it.isNotEmpty() } ?: "error ${error.errorCode}"
            // Tabs that are not forwarded get one generic text and no diagnosis.
            if (!key.contains("|")) { fail(tabs.str(R.string.page_failed), R.string.short_failed, R.string.line_failed, detail); return }
            // BROKEN is shown at once; the diagnosis below may replace it with a more precise
            // wording.
            trouble(Core.PageTrouble.BROKEN, detail)
            // The diagnosis applies only if no newer failure replaced this one.
            tabs.core.diagnose(key) { why -> if (failureDetail == detail) trouble(why, detail) }
        }

        // Only the tab's own page host and port may get past a certificate error, and only with a
        // certificate whose SHA-256 fingerprint the user trusted for this tab.
        override fun onReceivedSslError(v: WebView, handler: SslErrorHandler, error: SslError) {
            // Any host that is not a page host, or any port other than the tab's own, is refused
            // without asking.
            val uri = Uri.parse(error.url)
            if (!Nav.isPageHost(uri.host) || uri.port != ownPort) return handler.cancel()
            // Below Android Q the certificate bytes are not read, so fp is null and the error is
            // refused as unreadable.
            val raw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) error.certificate.x509Certificate?.encoded else null
            val fp = raw?.let { CertPin.fingerprint(it) }
            if (fp == null) { handler.cancel(); fail(tabs.str(R.string.cert_unreadable), R.string.short_cert, R.string.short_cert); return }

            // One pinned fingerprint per tab key, stored under "cert.<key>".
            val pin = tabs.prefs.getString("cert.$key", null)
            if (pin == fp) { handler.proceed(); return }

            // The first 32 characters of the fingerprint in pairs joined by ":", e.g. "a1b2c3"
            // becomes "a1:b2:c3"; the ellipsis marks the cut.
            val shown = fp.take(32).chunked(2).joinToString(":")
            // The wording depends on whether no pin exists yet or a different one is stored.
            val s = tabs.str(if (pin == null) R.string.cert_unverified else R.string.cert_changed) + "\n\nSHA-256 " + shown + "\u2026"
            // Trusting stores the new fingerprint before proceeding, so the next visit with the
            // same certificate passes without asking.
            tabs.ask(title, s, tabs.str(R.string.trust), tabs.str(R.string.cancel)) { y ->
                if (y) { tabs.prefs.edit().putString("cert.$key", fp).apply(); handler.proceed() } else handler.cancel()
            }
        }
    }

    /**
     * Called after loads and history updates, since WebView has no callback for these values
     * changing.
     */
    private fun history(v: WebView) { canGoBack = v.canGoBack(); canGoForward = v.canGoForward() }

    /** One leave-prompt at a time per tab: a page that navigates repeatedly
     *  would otherwise stack them. */
    private fun askToLeave(u: Uri, inApp: Boolean) {
        if (asking) return
        asking = true
        // An in-app target is shown as host:port only; an outside one is shown as the full
        // address.
        val target = if (inApp) "${u.host}:${u.port}" else u.toString()
        tabs.ask(title, tabs.str(R.string.page_leaves, target),
            tabs.str(R.string.open), tabs.str(R.string.cancel)) { y ->
            asking = false
            // Cancelling only closes the prompt; the page stays where it was.
            if (y) if (inApp) tabs.open(u) else tabs.openOutside(u)
        }
    }

    /**
     * Routes page dialogs, file picking, fullscreen and media permissions through tabs.
     */
    private inner class Chrome : WebChromeClient() {
        /**
         * The one permission request awaiting an answer; inside Chrome this shadows the tab's own
         * asking flag.
         */
        private var asking: PermissionRequest? = null
        // Only a placeholder "host:port" title is replaced by the page's title.
        override fun onReceivedTitle(v: WebView, t: String?) { if (!t.isNullOrBlank() && title.contains(":") && !t.startsWith("127.0.0.1") && !failedLoad) title = t }

        // alert() and confirm() are asked through the app's own dialog.
        override fun onJsAlert(v: WebView, u: String?, msg: String?, res: JsResult): Boolean {
            // The page is paused until the dialog answers, and the answer always confirms.
            tabs.ask(title, msg ?: "", "OK", null) { res.confirm() }; return true
        }
        override fun onJsConfirm(v: WebView, u: String?, msg: String?, res: JsResult): Boolean {
            // Returning true tells the WebView that the app answers the confirm() call itself.
            tabs.ask(title, msg ?: "", "OK", tabs.str(R.string.cancel)) { y -> if (y) res.confirm() else res.cancel() }; return true
        }

        // <input type=file>
        override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams): Boolean =
            tabs.chooseFiles(cb, p)

        // Fullscreen video
        override fun onShowCustomView(v: View, cb: CustomViewCallback) { tabs.fullScreen(this@Tab, v, cb) }
        /**
         * Passes true, unlike destroy(), which ends fullscreen from the tab's side.
         */
        override fun onHideCustomView() { tabs.endFullScreen(this@Tab, true) }

        // Media permissions: Nav decides what may be asked; one request is asked at a time.
        override fun onPermissionRequest(request: PermissionRequest) {
            // The request's origin, not the tab's address, is what gets judged, together with
            // ownPort and the control port.
            val origin = request.origin
            val intent = Nav.mediaAsk(origin.scheme, origin.host, origin.port, ownPort, tabs.core.controlPort, request.resources.toList())
            // A request that Nav rejects, or that arrives while another one is pending, is denied
            // at once.
            if (intent != null && asking == null) {
                asking = request
                tabs.allowMedia(this@Tab, intent) { granted ->
                    // the request may have been cancelled meanwhile
                    if (asking !== request) return@allowMedia
                    asking = null
                    // Only the resources the user granted are passed on; an empty grant counts as
                    // a denial.
                    if (granted.isEmpty()) request.deny() else request.grant(granted.toTypedArray())
                }
            } else request.deny()
        }

        /**
         * Frees the slot so the next request can be asked; a late answer to the cancelled one is
         * then ignored.
         */
        override fun onPermissionRequestCanceled(request: PermissionRequest) { if (asking === request) asking = null }

        // New windows are never opened.
        override fun onCreateWindow(v: WebView, dialog: Boolean, user: Boolean, result: Message?) = false
    }

    companion object {
        /**
         * Shared by every tab in the process, so ids are unique within a run but restart on the
         * next one.
         */
        private val ids = AtomicLong()
        /**
         * Posts the reconnect retries to the main thread, where the WebView and Compose state are
         * used.
         */
        private val main = Handler(Looper.getMainLooper())

        /** Per-tab WebView profile name, derived from the tab key. */
        fun profile(key: String): String {
            // The key is hashed as UTF-8, so the same key always gets the same profile, across
            // runs too.
            val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
            // The first 16 digest bytes become 32 lowercase hex characters, giving a name of 37
            // characters.
            return "page-" + digest.take(16).joinToString("") { "%02x".format(it) }
        }

        // Backoff between failed reconnects.
        private val RETRY_MS = longArrayOf(2_000, 4_000, 8_000, 15_000, 30_000)
    }
}
