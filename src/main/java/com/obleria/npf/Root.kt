/*
 * The app's one screen: the console page in its WebView, with the browser over it while it shows,
 * the nav handle or apps button, downloads, the passing notice and a page's full screen view on
 * top. NpfTheme gives it Material colours, dark or light, in the console's accent.
 */
package com.obleria.npf

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Only primary takes the accent; every other colour is the Material default for the dark or light
 * scheme.
 */
@Composable
fun NpfTheme(dark: Boolean, accent: Color, content: @Composable () -> Unit) {
    val scheme = if (dark) darkColorScheme(primary = accent) else lightColorScheme(primary = accent)
    MaterialTheme(colorScheme = scheme, content = content)
}

/**
 * Root reads Compose state from core, tabs and console, so changes there recompose it and restart
 * the keyed effects below.
 */
@Composable
fun Root(core: Core, tabs: Tabs, console: Console) {
    val url = core.consoleUrl
    // Loads again only for a new start or address; see Console.load.
    if (url != null) LaunchedEffect(url, core.starts, console.restarts) { console.load(url, core.starts) }
    // The loop runs only while the browser shows. When showBrowser turns false, the branch leaves
    // composition and the effect is cancelled.
    if (tabs.showBrowser) LaunchedEffect(Unit) { refreshLinksLoop(tabs) }
    // Full screen is checked again whenever browser visibility, the carousel or the current tab
    // changes.
    LaunchedEffect(tabs.showBrowser, tabs.carouselShown, tabs.current) { tabs.checkFullScreen() }
    val d = LocalDensity.current
    // Insets come in pixels and are divided by density to get dp; for example, 72 px at density 3
    // gives 24. SideEffect hands them to console after every composition.
    val top = WindowInsets.statusBars.getTop(d) / d.density
    val bottom = WindowInsets.navigationBars.getBottom(d) / d.density
    SideEffect { console.insetTop = top; console.insetBottom = bottom }
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        when {
            // A crashed console is checked before a missing address, so retry applies to the
            // WebView and start applies to the core.
            console.gone -> Message(tabs.str(R.string.console_crashed), tabs.str(R.string.try_again)) { console.retry() }
            url == null -> Message(core.error ?: tabs.str(R.string.not_started), tabs.str(R.string.try_again)) { core.start() }
            else -> key(console.restarts) {
                AndroidView(
                    factory = { console.webView.also { (it.parent as? ViewGroup)?.removeView(it) } },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        // The WebView-too-old notice sits at the top, over whatever fills the screen.
        console.tooOld?.let { v ->
            Notice(tabs.str(R.string.webview_old) + "\n" + tabs.str(R.string.webview_old_text, MIN_CHROME, v), Modifier.align(Alignment.TopCenter))
        }
        if (tabs.showBrowser) {
            // The browser is padded by the room the nav handle asks for, leading and bottom, so
            // the handle does not cover the page.
            Box(Modifier.fillMaxSize().padding(start = tabs.navRoomLeading.dp, bottom = tabs.navRoomBottom.dp)) {
                BrowserView(tabs)
            }
            NavHandle(tabs)
        }
        // Downloads and the passing notice stack at the bottom, above the navigation bar, in that
        // order.
        Column(Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (down in tabs.downs) {
                Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh) {
                    Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A negative total means the size is unknown, so only the received amount
                        // shows; otherwise it reads "got / total".
                        val got = Tabs.size(down.got) + if (down.total >= 0) " / " + Tabs.size(down.total) else ""
                        Text(tabs.str(R.string.downloading, down.name) + " · " + got, Modifier.weight(1f), maxLines = 1)
                        // Stop only sets the download's stopped flag; the row stays until
                        // tabs.downs drops the download.
                        TextButton(onClick = { down.stopped = true }) { Text(tabs.str(R.string.download_stop)) }
                    }
                }
            }
            tabs.notice?.let { Notice(it) }
        }
        // The page's full screen view comes last, so it covers everything. update moves v into the
        // black box only when it is not already there, detaching it from its old parent first.
        tabs.fullView?.let { v ->
            AndroidView(
                factory = { FrameLayout(it).apply { setBackgroundColor(android.graphics.Color.BLACK) } },
                modifier = Modifier.fillMaxSize(),
                update = { box -> if (v.parent !== box) { (v.parent as? ViewGroup)?.removeView(v); box.removeAllViews(); box.addView(v) } },
            )
        }
    }
}

// A text and one button in the middle of the screen.
@Composable
private fun Message(text: String, button: String, onClick: () -> Unit) {
    // Fills the screen and centres both children vertically and horizontally.
    Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
        Text(text, color = MaterialTheme.colorScheme.onBackground)
        Button(onClick = onClick, modifier = Modifier.padding(top = 16.dp)) { Text(button) }
    }
}

@Composable
private fun Notice(text: String, modifier: Modifier = Modifier) {
    // Inverse colours make the notice stand out against either theme.
    Surface(modifier.padding(12.dp), shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.inverseSurface) {
        Text(text, Modifier.padding(horizontal = 14.dp, vertical = 10.dp), color = MaterialTheme.colorScheme.inverseOnSurface)
    }
}
