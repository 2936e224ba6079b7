/*
 * Holds the browser screen's state for Compose to observe: the page tabs (at most MAX), the open
 * desks, which desk is in front, and whether the browser and its carousel are shown. Most changes
 * are written at once to the private "npf" preferences, so init can rebuild the tabs, the view and
 * the settings after a restart. Slow work runs on one io thread: snapshot files, profile-free file
 * work and downloads. Its results are posted back to the main looper before they touch observable
 * state. Dialogs, media permissions, full screen views, sharing and downloads also go through
 * here, using the activity once `context` wraps one.
 */
package com.obleria.npf

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.MutableContextWrapper
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.ContextCompat
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewFeature

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.Executors

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

import org.json.JSONArray
import org.json.JSONObject

/**
 * The open pages and desks, and the state of the browser screen around them.
 */
class Tabs(app: Context, val core: Core) {

    /** Rebound to the activity while there is one; until then it wraps the application context. */
    val context = MutableContextWrapper(app)

    /**
     * Every saved setting lives in this one file, under the keys "tabs", "current", "browser",
     * "carousel", "crashed", "names", "lang", "navHidden", "appsX", "appsY", "media.<key>" and
     * "cert.<key>".
     */
    val prefs = app.getSharedPreferences("npf", Context.MODE_PRIVATE)

    /**
     * Kept apart from `context`, so resources and permission checks keep using the application
     * context while the wrapper is bound to an activity.
     */
    private val appContext: Context = app

    /**
     * Empty means the system language, as used by [str]. The setter is private, so changes go
     * through [consoleLang], which also drops the cached resources.
     */
    var lang by mutableStateOf(prefs.getString("lang", "") ?: "")
        private set
    /**
     * Cache for the resources built by [str]; null makes the next lookup build them again.
     */
    private var langRes: Resources? = null

    /**
     * Restored from prefs in init and kept to MAX entries by [open], in the order the tabs were
     * opened.
     */
    val list = mutableStateListOf<Tab>()

    /**
     * Null while no page is chosen, which makes [carouselShown] true.
     */
    var current by mutableStateOf<Tab?>(null)

    /**
     * Whether the browser screen is up at all; [showCarousel] chooses between the carousel and the
     * current page inside it.
     */
    var showBrowser by mutableStateOf(false)
    var showCarousel by mutableStateOf(false)

    val desks = mutableStateListOf<DeskCard>()

    /**
     * The desk to present; set by [openDesk], [showDesk] and a "leave" event, and cleared by
     * [deskGone] when that desk goes.
     */
    var deskAhead: DeskCard? by mutableStateOf(null)
        private set

    /** A short message shown on screen; see [flash]. */
    var notice: String? by mutableStateOf(null)

    /**
     * An entry is added before the io work starts and removed on the main thread when that work
     * ends, whether it failed or not.
     */
    val downs = mutableStateListOf<Down>()
    /**
     * Sizes of the system navigation area; both at zero make [navNone] true.
     */
    var navBottom by mutableStateOf(0f)
    var navLeading by mutableStateOf(0f)

    /**
     * Built by Windows.names from the console's JSON and stored as JSON under "names".
     */
    var names by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    /**
     * Only replaced when core reports a non-null map; see [refreshLinks].
     */
    var links by mutableStateOf<Map<String, Windows.Link>>(emptyMap())
        private set

    /**
     * While true and the browser shows, [navRoomBottom] and [navRoomLeading] report no room.
     */
    var navHidden by mutableStateOf(prefs.getBoolean("navHidden", false))
        private set

    /**
     * Fractions of the screen, each held in 0..1 by [moveAppsButton].
     */
    var appsX by mutableStateOf(prefs.getFloat("appsX", 1f))
        private set
    var appsY by mutableStateOf(prefs.getFloat("appsY", 0.72f))
        private set

    /**
     * The page's custom full screen view. It is only set by [fullScreen] and only cleared by
     * [endFullScreen].
     */
    var fullView by mutableStateOf<View?>(null)
        private set

    private val picker = FilePicker(app, this)

    /** Media refused per tab; kept only while the process lives. */
    private val mediaRefused = HashMap<String, MutableSet<String>>()

    /**
     * Io results are posted through this handler, so observable state is only changed on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread, so snapshot reads, writes and deletes and downloads run one after another in
     * submit order; a running download holds back snapshot work queued after it.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * One JPEG per tab, named by the tab's profile name; see [shotFile].
     */
    private val shots = File(app.filesDir, "snapshots")

    /**
     * Set and cleared together with [fullView] and [fullDone].
     */
    private var fullTab: Tab? = null
    private var fullDone: WebChromeClient.CustomViewCallback? = null

    var fileChooser: ((Intent, (Int, Intent?) -> Unit) -> Boolean)? = null

    /** Asks the system for runtime permissions; set by the activity. */
    var permissionAsker: ((Array<String>, (Map<String, Boolean>) -> Unit) -> Unit)? = null

    /**
     * The order matters: names first, then tabs, then crash marks on those tabs, then the current
     * tab and the view flags, and last the snapshots, which need the restored list.
     */
    init {
        // Malformed saved JSON leaves names empty instead of failing construction.
        names = try {
            val o = JSONObject(prefs.getString("names", "{}") ?: "{}")
            Windows.names(o.keys().asSequence().associateWith { o.opt(it) })
        } catch (_: Exception) { emptyMap() }
        // Restore the saved tabs and the view they were left in.
        try {
            // A malformed entry ends the loop through the catch; tabs added before it stay in the
            // list.
            val arr = JSONArray(prefs.getString("tabs", "[]"))
            // Only the first MAX saved tabs are restored.
            for (i in 0 until minOf(arr.length(), MAX)) {
                arr.getJSONObject(i).run {
                    val t = Tab(getString("key"), getString("title"),
                        getString("subtitle"), getString("url"))
                    t.tabs = this@Tabs
                    list += t
                }
            }
        } catch (_: Exception) {}
        // Keys recorded by [crashed]; the matching restored tabs get rendererGone(true, true)
        // before anything is shown.
        val dead = prefs.getStringSet("crashed", null) ?: emptySet()
        list.filter { it.key in dead }.forEach { it.rendererGone(true, true) }
        // Posted, so it runs after construction. Profiles of the restored tabs survive because
        // [deleteProfile] skips any name a listed tab still uses.
        main.post { sweepProfiles() }
        // A saved key that matches no tab leaves current null.
        current = list.find { it.key == prefs.getString("current", null) }
        // The browser only reopens when tabs exist. With no current tab the carousel is forced on,
        // since there is no page to show.
        if (prefs.getBoolean("browser", false) && list.isNotEmpty()) {
            showCarousel = current == null || prefs.getBoolean("carousel", false)
            showBrowser = true
        }
        // Decodes on io and posts each bitmap back to its tab.
        loadShots()
        // Events from desk windows come in through [deskNews].
        Desk.listen(app, ::deskNews)
    }

    /**
     * Does nothing for the same language; otherwise the cached resources are dropped, so the next
     * [str] builds them for the new locale.
     */
    fun consoleLang(l: String) {
        if (l == lang) return
        lang = l
        langRes = null
        prefs.edit().putString("lang", l).apply()
    }

    /** Strings in the console's language: Chinese for any "zh", English for anything else set. */
    fun str(id: Int, vararg args: Any?): String {
        val lang = this.lang
        // Built once and cached in langRes until the language changes. Example: "zh-TW" starts
        // with "zh" and gets zh-CN, "fr" gets en, and an empty value uses the app's resources as
        // they are.
        val res = langRes ?: (if (lang.isEmpty()) appContext.resources else {
            val cfg = Configuration(appContext.resources.configuration)
            cfg.setLocale(Locale.forLanguageTag(if (lang.startsWith("zh")) "zh-CN" else "en"))
            appContext.createConfigurationContext(cfg).resources
        }).also { langRes = it }
        // With arguments the string is formatted, as in Resources.getString(id, args).
        return if (args.isEmpty()) res.getString(id) else res.getString(id, *args)
    }

    /**
     * Tabs plus desks. [settle], [appsButtonTapped] and [pagesTapped] use it to decide whether the
     * carousel or a single page makes sense.
     */
    val count: Int get() = list.size + desks.size

    /**
     * Also true when no tab is current, even if showCarousel is false.
     */
    val carouselShown: Boolean get() = showCarousel || current == null

    val navNone: Boolean get() = navBottom == 0f && navLeading == 0f
    /**
     * Hidden nav room only counts while the browser shows; once the browser is hidden the room
     * comes back even if navHidden stays true.
     */
    private val navAway: Boolean get() = navHidden && showBrowser
    val navRoomBottom get() = if (navAway) 0f else navBottom
    val navRoomLeading get() = if (navAway) 0f else navLeading

    /**
     * Named like the tab's web profile, so each tab key maps to one file.
     */
    private fun shotFile(key: String) = File(shots, "${Tab.profile(key)}.jpg")

    private fun loadShots() {
        // The state list is copied here, so the io thread walks a fixed copy of it.
        val list = list.toList()
        io.execute {
            // Snapshots not used for SHOT_KEEP_MS are dropped.
            val old = System.currentTimeMillis() - SHOT_KEEP_MS
            // Runs before decoding, so stale files are not restored. Example: with SHOT_KEEP_MS of
            // 30 days, a file last touched 31 days ago is deleted.
            shots.listFiles()?.forEach { if (it.lastModified() < old) it.delete() }
            for (t in list) {
                // A missing or undecodable file gives null, and that tab is skipped.
                val shot = try { BitmapFactory.decodeFile(shotFile(t.key).path) } catch (_: Exception) { null } ?: continue
                main.post { t.restoreSnapshot(shot) }
            }
        }
    }

    /**
     * Runs on io. Failures are ignored, and the earlier file, if any, stays.
     */
    fun saveShot(key: String, b: Bitmap) {
        io.execute {
            try {
                shots.mkdirs()
                // Written aside and renamed, so a half-written file never replaces a good one.
                val tmp = File(shots, "${Tab.profile(key)}.tmp")
                // JPEG at quality 75.
                tmp.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 75, it) }
                tmp.renameTo(shotFile(key))
            } catch (_: Exception) {}
        }
    }

    /** Marks the snapshot as used so it outlives the cleanup in [loadShots]. */
    private fun shotUsed(key: String) {
        // Goes through io, so it runs after any write of the same file that is already queued.
        io.execute {
            val f = shotFile(key)
            if (f.exists()) f.setLastModified(System.currentTimeMillis())
        }
    }

    /**
     * Null clears the names. An equal map returns early, so nothing is written and desks are not
     * told.
     */
    fun consoleNames(o: JSONObject?) {
        val n = if (o == null) emptyMap()
            else Windows.names(o.keys().asSequence().associateWith { o.opt(it) })
        if (n == names) return
        names = n
        prefs.edit().putString("names", JSONObject(n).toString()).apply()
        // Only needed when desks exist.
        if (desks.isNotEmpty()) InUse.desksChanged(this)
    }

    fun refreshLinks() { core.links { if (it != null) links = it } }

    /**
     * The whole list is rewritten each time with the four fields that init reads back.
     */
    fun save() {
        val a = JSONArray()
        list.forEach { a.put(JSONObject().put("key", it.key).put("title", it.title)
            .put("subtitle", it.subtitle).put("url", it.url)) }
        prefs.edit().putString("tabs", a.toString()).apply()
    }

    /** Remembers across restarts which tabs lost their renderer. */
    fun crashed(key: String, yes: Boolean) {
        // An already matching state returns without writing. A new set is stored instead of
        // changing the one returned by getStringSet.
        val s = prefs.getStringSet("crashed", null) ?: emptySet()
        if ((key in s) == yes) return
        prefs.edit().putStringSet("crashed", if (yes) s + key else s - key).apply()
    }

    /** Opens the address in its tab, or in a new one, closing the least recently seen when full. */
    fun open(url: Uri) { core.describe(url) { f ->
        val str = url.toString()
        // Tabs are matched by the key core gives, so two addresses with the same key share one
        // tab.
        val existing = list.find { it.key == f.key }
        if (existing != null) {
            // A loaded tab loads the new address; one that has not loaded yet only records it.
            existing.retry()
            if (existing.isLoaded) existing.load(str) else existing.updateUrl(str)
            existing.title = f.title
            existing.subtitle = f.subtitle
            select(existing)
        } else {
            // The current tab is never the one evicted; the smallest `seen` goes. Example: eight
            // tabs with MAX 8, so opening a ninth closes the one selected longest ago.
            if (list.size >= MAX) {
                list.filterNot { it === current }.minByOrNull { it.seen }?.let { close(it) }
            }
            val t = Tab(f.key, f.title, f.subtitle, str)
            t.tabs = this
            list += t
            select(t)
        }
        // Runs for both branches, so the stored list matches the new titles and order.
        save()
    } }

    /**
     * Updates `seen`, which decides eviction in [open], and marks the snapshot used so cleanup
     * keeps it.
     */
    fun select(t: Tab) {
        shotUsed(t.key)
        t.seen = System.currentTimeMillis()
        current = t
        showCarousel = false
        showBrowser = true
        saveView()
    }

    private fun saveView() {
        prefs.edit().putBoolean("browser", showBrowser).putBoolean("carousel", showCarousel)
            .putString("current", current?.key).apply()
    }

    /**
     * The tab leaves the list before deleteProfile runs, because that method skips names a listed
     * tab still uses.
     */
    fun close(t: Tab) {
        list -= t
        t.destroy()
        crashed(t.key, false)
        deleteProfile(Tab.profile(t.key))
        forgetMedia(t.key)
        val shot = shotFile(t.key)
        // The file is chosen on the main thread and deleted on io, after any write of it already
        // queued.
        io.execute { shot.delete() }
        if (current === t) current = null
        settle()
        save()
    }

    /**
     * Example: closing the shown tab with the browser up switches to the carousel; with the
     * browser hidden and nothing left, the carousel is turned off.
     */
    private fun settle() {
        if (current == null && showBrowser) showCarousel = true
        if (!showBrowser && count == 0) showCarousel = false
        saveView()
    }

    /**
     * Copies first, because close and closeDesk change the lists being walked.
     */
    fun closeAll() {
        list.toList().forEach { close(it) }
        desks.toList().forEach { closeDesk(it) }
    }

    /** An empty action brings back a desk already open for this id instead of starting one. */
    fun openDesk(action: String, id: String) {
        // Reuse order: a "desktop" desk for this id, any desk for this id, the desk ahead, then
        // the last opened. Nothing happens when Desk.valid rejects the pair or no desk is open.
        if (action.isEmpty()) {
            if (!Desk.valid(action, id)) return
            val d = desks.find { it.id == id && it.action == "desktop" }
                ?: desks.find { it.id == id }
                ?: deskAhead
                ?: desks.lastOrNull()
            if (d != null) showDesk(d)
            return
        }
        // A desk is only recorded when Desk.open succeeds.
        if (!Desk.open(context, action, id)) return
        val key = Desk.key(action, id)
        // One card per Desk.key, so opening the same desk again reuses its card and does not
        // report a change.
        val d = desks.find { it.key == key } ?: DeskCard(action, id, this).also {
            desks += it
            InUse.desksChanged(this)
        }
        // Set for a new card and for a reused one.
        deskAhead = d
    }

    fun showDesk(d: DeskCard) {
        deskAhead = d
        Desk.open(context, d.action, d.id)
    }

    fun closeDesk(d: DeskCard) {
        Desk.close(context, d.key)
        deskGone(d)
    }

    private fun deskGone(d: DeskCard) {
        // A second report for a desk already removed does nothing.
        if (!desks.remove(d)) return
        if (deskAhead === d) deskAhead = null
        InUse.desksChanged(this)
        settle()
    }

    /** Events reported by a desk's window. */
    private fun deskNews(key: String, event: String, name: String, shot: String?) {
        // Events for unknown keys are ignored.
        val d = desks.find { it.key == key } ?: return
        when (event) {
            "signin" -> {
                // The desk is dropped, the browser hidden, and the console opened at the account
                // settings when the app is an NpfApp.
                deskGone(d)
                hide()
                (appContext as? NpfApp)?.console?.open("/settings/account")
            }
            "leave" -> {
                // A new non-empty name is kept and reported. The snapshot path, if given, is
                // decoded into the card. The browser then shows the carousel with this desk ahead.
                if (name.isNotEmpty() && name != d.name) { d.name = name; InUse.desksChanged(this) }
                shot?.let { BitmapFactory.decodeFile(it)?.let { b -> d.snapshot = b.asImageBitmap() } }
                deskAhead = d
                current = null
                showBrowser = true
                showCarousel = true
                saveView()
            }
            "done" -> deskGone(d)
        }
    }

    /** Retried a few times while the profile is still in use. */
    private fun deleteProfile(name: String, tries: Int = 0) {
        // Profiles still used by a listed tab are kept.
        if (list.any { Tab.profile(it.key) == name }) return
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) return
        try { ProfileStore.getInstance().deleteProfile(name) }
        catch (e: IllegalStateException) {
            // Retried every two seconds while IllegalStateException is thrown, up to five retries,
            // so six attempts in all; other exceptions are not caught here.
            if (tries < 5) main.postDelayed({ deleteProfile(name, tries + 1) }, 2000)
        }
    }

    /** Drops page profiles left behind by tabs that no longer exist. */
    private fun sweepProfiles() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) return
        // Only names beginning with "page-" are considered; any still in use are kept by
        // deleteProfile's check.
        ProfileStore.getInstance().allProfileNames.forEach { if (it.startsWith("page-")) deleteProfile(it) }
    }

    private fun putNavAway(h: Boolean) {
        // Saved right away, so the choice outlives a restart.
        navHidden = h
        prefs.edit().putBoolean("navHidden", navHidden).apply()
    }

    fun hideNav() { putNavAway(true) }

    fun appsButtonTapped() {
        // With no nav room, nav not hidden and at most one item, the button only hides the
        // browser. Otherwise nav room comes back and, with more than one item, the current page is
        // snapshotted before the carousel shows.
        if (navNone && !navHidden && count <= 1) { hide(); return }
        putNavAway(false)
        if (count > 1 && !showCarousel) {
            current?.takeSnapshot()
            showCarousel = true
            saveView()
        }
    }

    fun moveAppsButton(x: Float, y: Float) {
        // Both fractions are clamped to 0..1 before they are stored.
        appsX = x.coerceIn(0f, 1f); appsY = y.coerceIn(0f, 1f)
        prefs.edit().putFloat("appsX", appsX).putFloat("appsY", appsY).apply()
    }

    fun hide() {
        // A snapshot is only taken when a page, not the carousel, was on screen.
        if (showBrowser && !showCarousel) current?.takeSnapshot()
        showBrowser = false; showCarousel = false
        putNavAway(false)
        saveView()
    }

    fun pagesTapped() {
        // With the browser hidden and one tab and no desk, that tab opens directly. From the
        // carousel the current tab comes back. Otherwise the current page is snapshotted and the
        // carousel shows.
        if (!showBrowser && count == 1 && desks.isEmpty()) { select(list[0]); return }
        if (showBrowser && showCarousel) { current?.let { select(it) }; return }
        if (showBrowser) current?.takeSnapshot()
        showCarousel = true; showBrowser = true
        saveView()
    }

    /** Only the tab on screen may go full screen; any other request is ended at once. */
    fun fullScreen(t: Tab, v: View, done: WebChromeClient.CustomViewCallback) {
        // Needs no view already shown, the browser up, the carousel not showing, and this tab
        // current.
        if (fullView == null && showBrowser && !carouselShown && current === t) {
            fullTab = t
            fullDone = done
            fullView = v
            return
        }
        // A refused request is told at once that the view is hidden.
        done.onCustomViewHidden()
    }

    /** [told] is true when the page already knows the full screen view is gone. */
    fun endFullScreen(t: Tab? = null, told: Boolean = false) {
        // A null tab ends any full screen. The callback is taken and the fields cleared before it
        // is called, so a call that comes back here finds nothing to end.
        if (fullView != null && (t == null || t === fullTab)) {
            val cb = fullDone
            fullView = null
            fullTab = null
            fullDone = null
            if (!told) cb?.onCustomViewHidden()
        }
    }

    fun checkFullScreen() {
        // Ends full screen once the browser is hidden, the carousel shows, or another tab becomes
        // current.
        if (fullView != null && (!showBrowser || carouselShown || current !== fullTab)) endFullScreen()
    }

    /**
     * Null while the wrapper holds only the application context.
     */
    private val activity: Activity? get() = context.baseContext as? Activity

    /** [done] is called exactly once, with false when dismissed or when there is no activity. */
    fun ask(title: String, message: String, yes: String, no: String?, done: (Boolean) -> Unit) {
        val a = activity
        // Without a live activity the answer is false at once.
        if (a == null || a.isFinishing) { done(false); return }
        // The dismiss listener also runs after a button click; this flag keeps done from running
        // twice.
        var answered = false
        val b = AlertDialog.Builder(a).setTitle(title).setMessage(message)
            .setPositiveButton(yes) { _, _ -> answered = true; done(true) }
            .setOnDismissListener { if (!answered) done(false) }
        if (no != null) b.setNegativeButton(no) { _, _ -> answered = true; done(false) }
        b.show()
    }

    enum class Choice {
        YES,
        NO,
        OTHER,

        /** No button was pressed. */
        NONE
    }

    /**
     * Same once-only pattern as [ask]. With no live activity, or on dismiss without a button, the
     * answer is NONE.
     */
    fun choose(title: String, message: String, yes: String, no: String, other: String, done: (Choice) -> Unit) {
        val a = activity
        if (a == null || a.isFinishing) { done(Choice.NONE); return }
        var answered = false
        fun say(c: Choice) { answered = true; done(c) }
        AlertDialog.Builder(a).setTitle(title).setMessage(message)
            .setPositiveButton(yes) { _, _ -> say(Choice.YES) }
            .setNegativeButton(no) { _, _ -> say(Choice.NO) }
            .setNeutralButton(other) { _, _ -> say(Choice.OTHER) }
            .setOnDismissListener { if (!answered) done(Choice.NONE) }
            .show()
    }

    /**
     * Preference key for a tab's kept media grants.
     */
    private fun mediaKey(key: String) = "media.$key"

    /**
     * Asks the user once per tab for camera or microphone. Grants are kept in prefs, refusals
     * only in memory; what is granted is then checked against the system permissions.
     */
    fun allowMedia(t: Tab, wants: Set<String>, done: (granted: Set<String>) -> Unit) {
        // Example: wants {video, audio}, saved {audio}, no refusals; asking is {video} and the
        // camera text is used. Allowing saves {audio, video}; denying refuses video in memory and
        // passes only audio on.
        val saved = prefs.getStringSet(mediaKey(t.key), emptySet()) ?: emptySet()
        val earlier = mediaRefused[t.key] ?: emptySet()
        fun granted(can: Set<String>) = wants.intersect(can)
        // Kinds granted or refused earlier are not asked again; refused ones are left out of the
        // granted set.
        val asking = wants - saved - earlier
        if (asking.isEmpty()) { system(granted(saved), done); return }
        val what = when {
            asking.size > 1 -> R.string.media_both
            asking.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) -> R.string.media_camera
            else -> R.string.media_mic
        }
        ask(str(R.string.media_ask, t.asker, str(what)), str(R.string.media_ask_text),
            str(R.string.allow), str(R.string.deny)) { allow ->
            if (allow) prefs.edit().putStringSet(mediaKey(t.key), saved + asking).apply()
            else mediaRefused.getOrPut(t.key) { HashSet() }.addAll(asking)
            system(granted(if (allow) saved + asking else saved), done)
        }
    }

    /**
     * Each kind maps to CAMERA or RECORD_AUDIO. Only permissions not yet held are requested, and
     * kinds whose permission is held stay granted.
     */
    private fun system(kinds: Set<String>, done: (Set<String>) -> Unit) {
        if (kinds.isEmpty()) { done(kinds); return }
        val perms = kinds.map(::systemPerm)
        val missing = perms.filter {
            ContextCompat.checkSelfPermission(appContext, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) { done(kinds); return }
        val asker = permissionAsker
        // With no asker the result is empty, even for kinds whose permission is already held.
        if (asker == null) { done(emptySet()); return }
        asker(missing.toTypedArray()) { r ->
            val got = kinds.filterNot { k -> systemPerm(k) in missing && r[systemPerm(k)] != true }
                .toSet()
            val refused = kinds - got
            // An empty result map gives no notice; otherwise the notice names the refused kinds
            // and the app's label.
            if (refused.isNotEmpty() && r.isNotEmpty()) flash(str(R.string.media_system_denied,
                str(if (refused.size > 1) R.string.media_both
                    else if (refused.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) R.string.media_camera
                    else R.string.media_mic),
                appContext.applicationInfo.loadLabel(appContext.packageManager)))
            done(got)
        }
    }

    /**
     * Any kind other than video capture maps to RECORD_AUDIO.
     */
    private fun systemPerm(kind: String) =
        if (kind == PermissionRequest.RESOURCE_VIDEO_CAPTURE) android.Manifest.permission.CAMERA
        else android.Manifest.permission.RECORD_AUDIO

    /** Whether this tab has any kept grant or refusal. */
    fun mediaDecided(t: Tab) =
        !prefs.getStringSet(mediaKey(t.key), emptySet()).isNullOrEmpty() || mediaRefused[t.key]?.isNotEmpty() == true

    /**
     * The tab reloads, so the page runs again with no kept grant or refusal.
     */
    fun resetMedia(t: Tab) { forgetMedia(t.key); t.reload(); flash(str(R.string.media_reset_done)) }

    private fun forgetMedia(key: String) {
        mediaRefused.remove(key)
        prefs.edit().remove(mediaKey(key)).apply()
    }

    /** Hands the address to another app, for the schemes in [OUTSIDE] only. */
    fun openOutside(u: Uri) {
        // The scheme is compared in lower case; a null scheme is not in the set and gets the
        // notice.
        if (u.scheme?.lowercase(Locale.ROOT) in OUTSIDE) try {
            context.startActivity(Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            flash(str(R.string.no_app_for, u.toString()))
        } else flash(str(R.string.no_app_for, u.toString()))
    }

    fun openInBrowser(t: Tab) {
        // When Launches.page gives null, the address goes to another app through [openOutside].
        val l = Launches.page(t.url, t.title, t.device, core.controlPort)
        if (l == null) { openOutside(Uri.parse(t.url)); return }
        InUse.launch(this, l)
    }

    fun share(text: String? = null, stream: Uri? = null, name: String = "", type: String = "text/plain") {
        val i = Intent(Intent.ACTION_SEND).setType(type)
        if (text != null) i.putExtra(Intent.EXTRA_TEXT, text)
        // A stream also gets a read grant flag and clip data, so the receiving app can open the
        // URI.
        if (stream != null) {
            i.putExtra(Intent.EXTRA_STREAM, stream).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Clip data carries the read grant to the chosen app.
            i.clipData = ClipData.newUri(context.contentResolver, name, stream)
        }
        // When no app can take it, nothing happens.
        try { context.startActivity(Intent.createChooser(i, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        catch (_: ActivityNotFoundException) {}
    }

    /**
     * Called on resume; each tab runs checkForward.
     */
    fun resumed() = list.forEach { it.checkForward() }

    /** Shows a notice for three seconds, unless another one replaced it meanwhile. */
    fun flash(text: String) { notice = text; main.postDelayed({ if (notice == text) notice = null }, 3000) }

    /**
     * Passed on to the FilePicker built at construction.
     */
    fun chooseFiles(cb: ValueCallback<Array<Uri>>, p: WebChromeClient.FileChooserParams): Boolean = picker.choose(cb, p)

    /** Downloads on the io thread with the tab's cookies and, for forwarded https, its pinned certificate. */
    fun download(t: Tab, url: String, ua: String?, disposition: String?, mime: String?) {
        // Addresses not starting with "http", or refused by the tab, only get a notice naming the
        // part before ':'.
        if (!url.startsWith("http") || !t.mayLoad(Uri.parse(url))) {
            flash(str(R.string.download_failed, url.substringBefore(':'))); return
        }
        val cookies = t.cookies(url)
        // The saved "cert.<key>" pin is only used for https addresses that core reports as
        // forwarded.
        val pin = if (url.startsWith("https:") && core.isForward(Uri.parse(url)))
            prefs.getString("cert.${t.key}", null) else null
        val app = context.applicationContext
        // Named from the address and the given disposition; [fetch] renames it from the response
        // headers.
        val d = Down(fileName(url, disposition))
        downs += d
        io.execute {
            // A stopped download gets an empty error; the main side then returns before any
            // notice.
            val saved = try { fetch(app, t, url, ua, cookies, disposition, pin, d) } catch (e: Exception) {
                Saved(error = if (d.stopped) "" else e.message ?: e.javaClass.simpleName)
            }
            main.post {
                downs -= d
                if (d.stopped) return@post
                // A name with no extension gives "", which is not in RISKY.
                val risky = saved.name.substringAfterLast('.', "").lowercase(Locale.ROOT) in RISKY
                when {
                    saved.error != null -> flash(str(R.string.download_failed, saved.error))
                    // A URI comes from the MediaStore branch and opens the share sheet; a path
                    // comes from the older branch.
                    saved.uri != null -> {
                        flash(str(if (risky) R.string.downloaded_risky else R.string.downloaded, saved.name))
                        share(stream = saved.uri, name = saved.name, type = saved.type)
                    }
                    else -> flash(str(if (risky) R.string.downloaded_risky else R.string.downloaded_to, saved.path))
                }
            }
        }
    }

    /**
     * Progress of one download for the UI; its fields are set on the main thread by posts from io.
     */
    class Down(name: String) {
        var name by mutableStateOf(name)
        var got by mutableStateOf(0L)
        /** -1 while the size is unknown. */
        var total by mutableStateOf(-1L)
        /**
         * Read by the copy loop on io and set from another thread.
         */
        @Volatile var stopped = false
    }

    /** Copies until the end or until [Down.stopped], reporting progress at most every 250 ms. */
    private fun copy(i: InputStream, o: OutputStream, d: Down) {
        // 64 KiB buffer. `shown` starts at 0, so the first chunk is reported at once and later
        // ones at most every 250 ms.
        val buf = ByteArray(64 * 1024)
        var n = 0L
        var shown = 0L
        while (!d.stopped) {
            val r = i.read(buf)
            if (r < 0) return
            o.write(buf, 0, r)
            n += r
            val now = SystemClock.uptimeMillis()
            if (now - shown < 250) continue
            val got = n
            main.post { d.got = got }
            shown = now
        }
        // Stopping throws, so callers delete the partial file as for any other failure.
        throw IOException("stopped")
    }

    private fun connect(url: String, ua: String?, cookies: String?, pin: String?): HttpURLConnection {
        val u = URL(url)
        // Hosts under .localhost are dialled at 127.0.0.1; the name goes in the Host header.
        val real = u.host.endsWith(".localhost", true)
        val target = if (real) URL(u.protocol, "127.0.0.1", u.port, u.file) else u
        val conn = target.openConnection() as HttpURLConnection
        if (real) conn.setRequestProperty("Host", if (u.port > 0) "${u.host}:${u.port}" else u.host)
        // Redirects are off, so [fetch] can vet each hop.
        conn.instanceFollowRedirects = false
        if (pin != null && conn is HttpsURLConnection) {
            conn.sslSocketFactory = SSLContext.getInstance("TLS")
                .apply { init(null, arrayOf<TrustManager>(CertPin.Trust(pin)), SecureRandom()) }.socketFactory
            // With a pinned certificate only the dialled loopback host is accepted.
            val host = conn.url.host
            conn.hostnameVerifier = HostnameVerifier { name, _ -> name == host && Nav.isLoopback(name) }
        }
        // Connect gives up after 15 s, and a read after 30 s without data.
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        if (ua != null) conn.setRequestProperty("User-Agent", ua)
        if (cookies != null) conn.setRequestProperty("Cookie", cookies)
        return conn
    }

    /**
     * Each result has one of uri, path or error; error results keep an empty name and type.
     */
    private class Saved(
        val name: String = "",
        val type: String = "",
        val uri: Uri? = null,
        val path: String? = null,
        val error: String? = null
    )

    private fun fetch(app: Context, t: Tab, first: String, ua: String?, cookies: String?,
                      disposition: String?, pin: String?, d: Down): Saved {
        var url = first
        // Cookies and the pin only follow redirects that stay on this origin.
        val origin = URL(first).let { "${it.protocol}://${it.host}:${it.port}" }
        var conn = connect(url, ua, cookies, pin)
        try {
            // Redirects are followed by hand, at most five, each one vetted by the tab.
            var hops = 1
            // Five redirects at most: a sixth 3xx leaves the loop and fails the 200..299 check as
            // "HTTP 3xx".
            while (hops < 6) {
                if (conn.responseCode !in 300..399) break
                val to = conn.getHeaderField("Location") ?: return Saved(error = "HTTP ${conn.responseCode}")
                // A relative Location is resolved against the current address.
                val next = URL(URL(url), to)
                if (next.protocol !in arrayOf("http", "https") || !t.mayLoad(Uri.parse(next.toString())))
                    return Saved(error = "a redirect to $next")
                conn.disconnect()
                url = next.toString()
                val same = "${next.protocol}://${next.host}:${next.port}" == origin
                conn = connect(url, ua, if (same) cookies else null, if (same) pin else null)
                hops++
            }
            if (conn.responseCode !in 200..299) return Saved(error = "HTTP ${conn.responseCode}")
            // The response header wins over the disposition given by the caller.
            var name = fileName(url, conn.getHeaderField("Content-Disposition") ?: disposition)
            val length = conn.contentLengthLong
            val started = name
            // A length of -1 leaves the size unknown.
            main.post { d.name = started; d.total = length }

            // The type comes from the extension; an unknown one gives "application/octet-stream".
            val mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase(Locale.ROOT))
                ?: "application/octet-stream"

            // From API 29 the file goes to the shared Downloads collection, kept pending while it
            // is written.
            return if (Build.VERSION.SDK_INT >= 29) {
                val v = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(MediaStore.Downloads.MIME_TYPE, mime)
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val cr = app.contentResolver
                val uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v)
                    ?: return Saved(error = "no place to save")
                // On any failure the new row is deleted and the error is thrown again.
                try {
                    cr.openOutputStream(uri).use { out ->
                        conn.inputStream.use { copy(it, out!!, d) }
                    }
                } catch (e: Exception) { cr.delete(uri, null, null); throw e }
                // Clearing the pending flag makes the finished file visible.
                cr.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
                // The provider may have renamed the file; report the name it chose.
                cr.query(uri, arrayOf(MediaStore.Downloads.DISPLAY_NAME), null, null, null)
                    ?.use { c -> if (c.moveToFirst()) c.getString(0)?.let { name = it } }
                Saved(name, mime, uri)
            } else {
                // Before API 29 the file goes to the app's own external Downloads directory.
                val dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    ?: return Saved(error = "no place to save")
                // A taken name becomes "name 2.ext", "name 3.ext" and so on.
                var out = File(dir, name)
                // Example: "a.pdf" becomes "a 2.pdf", then "a 3.pdf"; "README" becomes "README 2".
                var n = 2
                while (out.exists()) {
                    out = File(dir, "${name.substringBeforeLast('.')} $n" +
                        (if (name.contains('.')) ".${name.substringAfterLast('.')}" else ""))
                    n++
                }
                // On failure the partial file is deleted and the error is thrown again.
                try {
                    out.outputStream().use { o -> conn.inputStream.use { copy(it, o, d) } }
                } catch (e: Exception) { out.delete(); throw e }
                Saved(out.name, mime, path = out.path)
            }
        } finally { conn.disconnect() }
    }

    companion object {
        /**
         * Most tabs kept at once; both restore and [open] use it.
         */
        const val MAX = 8

        /** How long a snapshot file is kept without being used. */
        const val SHOT_KEEP_MS = 30L * 24 * 3600_000

        /** Schemes that may be handed to other apps. */
        private val OUTSIDE = setOf("http", "https", "mailto", "tel", "sms")

        /** Extensions that get the risky notice after a download. */
        private val RISKY = setOf("apk", "apks", "xapk", "exe", "msi", "bat", "cmd", "com", "scr",
            "ps1", "vbs", "jar", "sh", "dmg", "pkg", "deb", "rpm")

        /**
         * Example: 1536 gives "1.5 KB" and 500 gives "500 B"; Locale.ROOT keeps a dot as the
         * decimal mark.
         */
        fun size(n: Long) = when {
            n < 1024 -> "$n B"
            n < 1024 * 1024 -> "%.1f KB".format(Locale.ROOT, n / 1024.0)
            n < 1024L * 1024 * 1024 -> "%.1f MB".format(Locale.ROOT, n / 1048576.0)
            else -> "%.2f GB".format(Locale.ROOT, n / 1073741824.0)
        }

        /**
         * The file name from Content-Disposition, preferring the encoded filename* form, else the
         * last path segment; path separators and control characters become "_".
         */
        fun fileName(url: String, disposition: String?): String {
            var name: String? = null
            disposition?.let { h ->
                Regex("""filename\*\s*=\s*([^']*)'[^']*'([^;]+)""", RegexOption.IGNORE_CASE)
                    .find(h)?.let { m ->
                        name = try {
                            // "+" is escaped first, since URLDecoder turns it into a space. An
                            // empty charset means UTF-8; a bad one gives null and the plain
                            // filename form is tried.
                            URLDecoder.decode(m.groupValues[2].trim().replace("+", "%2B"),
                                m.groupValues[1].ifBlank { "UTF-8" })
                        } catch (_: Exception) { null }
                    }
                // A quoted value is used as is; an unquoted one runs up to the next ';'.
                if (name.isNullOrBlank()) {
                    Regex("""filename\s*=\s*(?:"([^"]*)"|([^;]+))""", RegexOption.IGNORE_CASE)
                        .find(h)?.let { name = (it.groupValues[1].ifEmpty { it.groupValues[2] }).trim() }
                }
            }
            // Example: filename="../a.txt" becomes ".._a.txt". A name left empty after this
            // becomes "download".
            return (name.takeUnless { it.isNullOrBlank() } ?: Uri.parse(url).lastPathSegment.orEmpty())
                .replace(Regex("""[/\\\p{Cntrl}]"""), "_").trim().ifEmpty { "download" }
        }
    }
}
