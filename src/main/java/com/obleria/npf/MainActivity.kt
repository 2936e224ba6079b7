/*
 * Hosts the app's single Compose screen and connects it to Android. At creation it hands the tab
 * manager hooks that run the system file picker and permission prompt through activity-result
 * launchers, so each pending request is completed by the launcher, by a newer request, or by
 * destruction. It also routes VIEW-intent links to console routes and keeps system-bar icons and
 * fullscreen in step with the theme and browser state. Back presses go to the browser, the console
 * or the task, depending on which view is showing.
 */
package com.obleria.npf

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * The single activity. Resuming revives the engine, and destroying releases any
 * waiting file-picker or permission callback so nothing outlives the window.
 */
class MainActivity : ComponentActivity() {

    /** Callback for the in-flight file picker, completed with the result code and
     *  data. Always released, so a page is never left hanging. */
    private var chosen: ((Int, Intent?) -> Unit)? = null
    /** Callback for the in-flight permission prompt; an empty map when abandoned. */
    private var permitted: ((Map<String, Boolean>) -> Unit)? = null
    private val app get() = application as NpfApp
    /**
     * Launchers are registered in property initializers because registration must happen before
     * the activity starts. Clearing the callback after invoking it means a later cancel in a new
     * request or in onDestroy can't complete the same callback twice.
     */
    private val chooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        chosen?.invoke(r.resultCode, r.data); chosen = null
    }
    private val permits = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        permitted?.invoke(r); permitted = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        //Hook the file chooser and permission prompts up to this activity.
        app.tabs.context.baseContext = this
        // A new picker request first cancels any earlier pending callback, so each callback gets
        // exactly one completion. The hook returns true once the picker has launched.
        app.tabs.fileChooser = { intent, done ->
            chosen?.invoke(Activity.RESULT_CANCELED, null)
            chosen = done
            try { chooser.launch(intent); true } catch (e: ActivityNotFoundException) {
                chosen = null; false //no picker app - give up now rather than hang
            }
        }
        // Like the picker, an earlier pending prompt is answered with an empty map before the new
        // callback replaces it.
        app.tabs.permissionAsker = { perms, done ->
            permitted?.invoke(emptyMap())
            permitted = done
            permits.launch(perms)
        }
        //A link opened us: route it after first Compose.
        tests(intent)
        // Links are routed only on a genuine first launch. A recreation (saved state present) or a
        // relaunch from recents would otherwise reopen an old link.
        val fresh = savedInstanceState == null &&
                intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY == 0
        setContent {
            val console = app.console
            // Keyed on Unit, so it runs once after the first composition, when the console and
            // tabs exist to receive the route.
            if (fresh) LaunchedEffect(Unit) { link(intent) }
            NpfTheme(console.dark, Color(console.accent)){
                //Sync system-bar icons with themes.
                LaunchedEffect(console.dark) {
                    val c = WindowCompat.getInsetsController(window, window.decorView)
                    c.isAppearanceLightStatusBars = !console.dark
                    c.isAppearanceLightNavigationBars = !console.dark
                }

                Root(app.core, app.tabs, console)

                //In the browser, back walks the current page's history; on the
                //carousel or with no history left it closes the browser.
                BackHandler(app.tabs.showBrowser) {
                    val tab = app.tabs.current
                    // The page walks back only when the carousel is hidden and history remains.
                    // Otherwise the whole browser closes.
                    if (tab != null && !app.tabs.showCarousel && tab.canGoBack) tab.goBack()
                    else app.tabs.hide()
                }
                //Outside the browser, back walks the console's page history before
                //sending the app to the background.
                BackHandler(!app.tabs.showBrowser) {
                    // When console history is empty, the task moves to the background instead of
                    // finishing, so the activity and its state stay alive.
                    if (!app.console.goBack()) moveTaskToBack(true)
                }
                //Back ends fullscreen before the handlers above take it.
                BackHandler(app.tabs.fullView != null) { app.tabs.endFullScreen() }
                //Fullscreen hides both system bars; swiping from an edge reveals them
                //transiently. Ending fullscreen shows them again.
                val fs = app.tabs.fullView != null
                // Keyed on fs, so bars and the keep-awake flag change only when fullscreen starts
                // or ends.
                LaunchedEffect(fs) {
                    val c = WindowCompat.getInsetsController(window, window.decorView)
                    c.systemBarsBehavior =
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    if (fs) c.hide(WindowInsetsCompat.Type.systemBars())
                    else c.show(WindowInsetsCompat.Type.systemBars())
                    //Keep the screen awake while in fullscreen.
                    if (fs) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }

            }
        }
    }

    /** A new intent while we run. */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); tests(intent); link(intent) }

    /** VIEW intents carry a link that opens as a console route; a link that
     *  doesn't parse flashes an error. */
    private fun link(i: Intent) {
        // Launcher (MAIN) intents and VIEW intents without data are ignored.
        if (i.action != Intent.ACTION_VIEW) return
        val data = i.dataString ?: return
        // The link goes to the parser as UTF-8 bytes, and a null result means it wasn't
        // recognized.
        val r = Npf.linkRoute(data.toByteArray()) ?: run {
            app.tabs.flash(app.tabs.str(R.string.link_bad)); return
        }
        // The browser is hidden first so the opened console route is visible.
        app.tabs.hide(); app.console.open(r)
    }

    /**
     * Every resume revives the core before the tabs, album, folders and payment components are
     * notified.
     */
    override fun onResume() { super.onResume(); app.core.revive(); app.tabs.resumed(); app.album.resumed(); Folders.applyAll(); app.pay.resumed() }
    override fun onStop() { super.onStop(); app.pay.stopped() }

    override fun onDestroy() {
        chosen?.invoke(Activity.RESULT_CANCELED, null); chosen = null //release waiting page
        permitted?.invoke(emptyMap()); permitted = null                //deny the prompt
        //Don't reach back into a dead activity for taps arriving after we close.
        if (app.tabs.context.baseContext === this) {
            // The application context outlives any activity, so later callers that need a context
            // still get one.
            app.tabs.context.baseContext = applicationContext
            app.tabs.fileChooser = null; app.tabs.permissionAsker = null
        }
        super.onDestroy()
    }

    private fun tests(i: Intent) {
    }

    /** Log each picked URI with its size in bytes (-1 if it can't be opened); null logs "nothing". */
    private fun pickedFiles(activity: MainActivity, uris: Array<Uri>?) {
        val s = uris?.joinToString { u ->
            "${u} ${activity.contentResolver.openInputStream(u)?.use { s -> s.readBytes().size } ?: -1}"
        } ?: "nothing"
        android.util.Log.i("npf-test", "picked $s")
    }
}
