/*
 * Builds the app's shared components at process start, wires their callbacks to each other and to
 * the console, and then starts the core.
 */
package com.obleria.npf

import android.app.Activity
import android.app.Application
import android.content.Context
import android.webkit.WebView

class NpfApp : Application() {
    lateinit var core: Core
        private set
    lateinit var tabs: Tabs
        private set
    lateinit var album: Album
        private set
    lateinit var pay: Pay
        private set
    lateinit var console: Console
        private set

    override fun onCreate() {
        super.onCreate()

        WebView.setWebContentsDebuggingEnabled(false)

        core = Core(this)
        tabs = Tabs(this, core)
        album = Album(this, core)
        // The lambda is evaluated at payment time and yields null when the tabs context's base is
        // not an Activity.
        pay = Pay(this) { tabs.context.baseContext as? Activity }
        console = Console(core, tabs, album, pay)
        pay.report = console::payResult
        album.changed = console::sendState
        Folders.init(this)
        Folders.changed = console::sendState

        // once the core has started, apply the album and all folders
        core.started = {
            album.apply()
            Folders.applyAll()
        }
        // This runs last, so that every callback, including started, is already assigned before
        // the core begins.
        core.start()
    }
}
