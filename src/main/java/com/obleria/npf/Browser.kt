/*
 * Renders the browser screen from a Tabs model. BrowserView chooses between the window grid and
 * one TabScreen for the current tab. TabScreen draws a top bar from the tab's navigation flags and
 * a status line built by pageState and then stateText, hosts the tab's WebView, and overlays a
 * failure panel and a progress bar on top of it. toneColors maps each Windows state to a
 * background and foreground colour for light or dark mode, and StateLine uses that pair for its
 * swatch. Tabs supplies strings, health status, closing and link refreshing, while Tab supplies
 * page state and navigation.
 */
package com.obleria.npf

import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.obleria.npf.Windows.State

// Shared building blocks for the browser and the window chooser.

// Shows the current tab, or the window grid when the carousel is up or no tab is open.
@Composable
fun BrowserView(tabs: Tabs) {
    val current = tabs.current
    if (tabs.carouselShown || current == null) {
        WindowGrid(tabs)
    } else {
        // Keying on the tab id throws away the old TabScreen when the current tab changes, so the
        // remembered menu flag and the LaunchedEffect start fresh for the new tab instead of
        // carrying over.
        key(current.id) {
            TabScreen(current, tabs)
        }
    }
}

@Composable
fun TabScreen(tab: Tab, tabs: Tabs) {
    val context = LocalContext.current
    var menuOpen by remember { mutableStateOf(false) }
    // The effect runs on first composition and again whenever the tab id, loading flag or failure
    // changes, so links are refreshed at each load start, load finish and failure.
    LaunchedEffect(tab.id, tab.loading, tab.failure) {
        tabs.refreshLinks()
    }
    Column(Modifier.fillMaxSize()) {
        // Top bar: navigation, title with state line, reload and the overflow menu.
        Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 4.dp)
                    .height(48.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The back and forward buttons are enabled only as far as the tab reports it can
                // navigate, and tabs.str resolves their content descriptions.
                IconButton(onClick = { tab.goBack() }, enabled = tab.canGoBack) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, tabs.str(R.string.back))
                }
                IconButton(onClick = { tab.goForward() }, enabled = tab.canGoForward) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, tabs.str(R.string.forward))
                }
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = tab.title,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The state feeds both the text and the swatch, and the device name and state
                    // text are joined with a middle dot once empty parts are dropped. For example,
                    // device "A" with empty state text gives just "A", and an empty device with no
                    // state gives "", which skips the StateLine.
                    val state = pageState(tabs, tab)
                    val stateText = stateText(tabs, state, tab.failureShort)
                    val line = listOf(tab.device, stateText)
                        .filter { it.isNotEmpty() }
                        .joinToString(" \u00b7 ")
                    if (line.isNotEmpty()) {
                        // The swatch appears only when there is state text, so a WORKING state
                        // whose text stateText suppresses shows the device without a swatch.
                        StateLine(line, if (stateText.isNotEmpty()) state else null, 11.sp, 6.dp)
                    }
                }
                IconButton(onClick = { tab.reload() }) {
                    Icon(Icons.Default.Refresh, tabs.str(R.string.reload))
                }
                // The Box makes the DropdownMenu anchor to the overflow button.
                Box {
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(Icons.Default.MoreVert, tabs.str(R.string.more))
                    }
                    // The menu's only entry closes the flag first and then closes this tab through
                    // Tabs.
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(
                            text = { Text(tabs.str(R.string.close_page)) },
                            onClick = {
                                menuOpen = false
                                tabs.close(tab)
                            }
                        )
                    }
                }
            }
        }
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            // The host view is created once as an empty FrameLayout. update runs after creation
            // and on recompositions that read changed state, and each time it passes the container
            // and the tab's current webView to host.
            if (!tab.gone) {
                AndroidView(
                    factory = { FrameLayout(it) },
                    modifier = Modifier.fillMaxSize(),
                    update = { host(it, tab.webView) }
                )
            }
            // A failed load covers the page with the error and ways out.
            tab.failure?.let { failure ->
                Column(
                    Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The warning disc uses a translucent amber in dark mode and a pale amber in
                    // light mode. The icon tint is the FAILED foreground, so it follows the same
                    // tone table as the status swatch.
                    val dark = isDark()
                    Box(
                        Modifier
                            .size(48.dp)
                            .background(if (dark) Color(0x33F59E0B) else Color(0xFFFFFBEB), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Default.Warning,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = State.FAILED.toneColors().second
                        )
                    }
                    Text(
                        text = failure,
                        color = MaterialTheme.colorScheme.onBackground,
                        textAlign = TextAlign.Center
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Retry reloads the same tab, and the outlined button closes it, the same
                        // as the overflow menu entry.
                        Button(onClick = { tab.reload() }) {
                            Text(tabs.str(R.string.retry))
                        }
                        OutlinedButton(onClick = { tabs.close(tab) }) {
                            Text(tabs.str(R.string.close_page))
                        }
                    }
                    // The extra line is shown only when the tab has a failure detail, which is
                    // inserted into the browser_said string.
                    tab.failureDetail?.let { detail ->
                        Text(
                            text = tabs.str(R.string.browser_said, detail),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
            // The bar is the last child of the Box, so it draws over both the WebView and the
            // failure panel, pinned to the top edge.
            if (tab.loading) {
                LinearProgressIndicator(
                    Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter)
                )
            }
        }
    }
}

// Background and foreground tone for a state, picked per light or dark mode.
@Composable
fun State.toneColors(): Pair<Color, Color> {
    val cs = MaterialTheme.colorScheme
    // The first value of the pair is the background and the second is the foreground. Light mode
    // uses Material colour-scheme roles, and dark mode uses fixed named colours, two of them with
    // reduced alpha. Each when covers all four states.
    return if (!isDark()) when (this) {
        State.INITIALIZING -> cs.surface to cs.onSurfaceVariant
        State.WORKING -> cs.primaryContainer to cs.onPrimaryContainer
        State.NEEDS_YOU -> cs.secondaryContainer to cs.onSecondaryContainer
        State.FAILED -> cs.errorContainer to cs.onErrorContainer
    } else when (this) {
        State.INITIALIZING -> NightSurfaceHigh to NightMuted
        State.WORKING -> RubyGlow to Ruby
        State.NEEDS_YOU -> SoChartreuse.copy(alpha = 0.15f) to NightCream
        State.FAILED -> NightRedDim.copy(alpha = 0.3f) to NightRedText
    }
}

// Browser state of a tab: loading first, then a failure, then a "fine" health
// status; anything else grades nothing.
fun pageState(tabs: Tabs, tab: Tab): State? = when {
    // Order matters: loading wins over failure, so a tab that is reloading while its failure is
    // still set reports INITIALIZING. This function never yields NEEDS_YOU.
    tab.loading -> State.INITIALIZING
    tab.failure != null -> State.FAILED
    // The tab's health status must equal "fine" exactly; any other value, including empty, gives
    // null.
    tabs.hstatus(tab) == "fine" -> State.WORKING
    else -> null
}

// Words for a browser state. Empty when the state says nothing.
fun stateText(tabs: Tabs, state: State?, failureShort: String): String = when {
    state == null -> ""
    // A WORKING state gets no words when the health status asked without a tab is empty, even
    // though the per-tab status was "fine".
    state == State.WORKING && tabs.hstatus(tab = null).isEmpty() -> ""
    state == State.INITIALIZING -> tabs.str(R.string.state_initializing)
    // The tab's short failure text is preferred, and the generic failed string is used only when
    // it is empty.
    state == State.FAILED -> failureShort.ifEmpty { tabs.str(R.string.state_failed) }
    state == State.NEEDS_YOU -> tabs.str(R.string.state_needs_you)
    else -> tabs.str(R.string.state_working)
}

// One line on a single flat secondaryContainer capsule, with the state as a ■
// swatch after the text. Ellipsized so a long device line never wraps the bar.
@Composable
fun StateLine(
    s: String,
    state: State?,
    size: TextUnit,
    spacing: Dp,
    modifier: Modifier = Modifier
) {
    // The capsule padding and background wrap both the text and the swatch, and the caller's
    // modifier is applied first.
    Row(
        modifier
            .background(MaterialTheme.colorScheme.secondaryContainer, CircleShape)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The text shares the capsule's foreground; the tone is only the ■ swatch.
        Text(
            text = s,
            style = MonoStyle,
            fontSize = size,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = MaterialTheme.colorScheme.onSecondaryContainer
        )
        state?.let {
            val (bg, fg) = it.toneColors()
            // An em space separates the square from the text, and the square is set at 0.8 of the
            // text size, so 11.sp gives 8.8.sp. Light mode colours it with the state's foreground
            // and dark mode with its background.
            Text(
                text = "\u2003■",
                style = MonoStyle,
                fontSize = size * 0.8f,
                maxLines = 1,
                color = if (!isDark()) fg else bg
            )
        }
    }
}
