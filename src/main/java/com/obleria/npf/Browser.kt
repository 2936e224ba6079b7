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

import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import kotlinx.coroutines.launch
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.FrameLayout
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.mandatorySystemGestures
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.roundToInt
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
    val menu = remember { mutableStateOf(false) }
    var menuOpen by menu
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
                    // Each entry closes the menu first and then acts through Tabs.
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        TabMenuItems(context, tab, tabs, menu)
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

/*
 * Builds parts of the browser UI that read page data through Tabs and Windows: the items of a
 * tab's dropdown menu, a page's connection state, its status text and its colour pair. Every menu
 * item clears the shared MutableState flag first and then calls one Tabs action, so the menu is
 * hidden before that action runs. pageState produces the Windows.State that stateText and
 * toneColors then turn into text and colours.
 */

// Items of a tab's dropdown menu; each one closes the menu before acting.
@Composable
private fun ColumnScope.TabMenuItems(context: Context, tab: Tab, tabs: Tabs, state: MutableState<Boolean>) {
    // Keyed on context and tab, so a different tab yields a new lambda that copies that tab's url.
    val onCopy = remember(context, tab) {
        {
            state.value = false
            val systemService = context.getSystemService(ClipboardManager::class.java)
            // If no ClipboardManager is returned, nothing is copied, but the menu has already
            // closed.
            if (systemService != null) {
                // "URL" is only the clip's label; the copied text is tab.url.
                systemService.setPrimaryClip(ClipData.newPlainText("URL", tab.url))
            }
        }
    }
    DropdownMenuItem(
        text = { Text(tabs.str(R.string.copy_address)) },
        onClick = onCopy
    )

    val onShare = remember(tabs, tab) {
        {
            state.value = false
            tabs.share(tab.url)
        }
    }
    DropdownMenuItem(
        text = { Text(tabs.str(R.string.share)) },
        onClick = onShare
    )

    val onOpenOutside = remember(tabs, tab) {
        {
            state.value = false
            tabs.openInBrowser(tab)
        }
    }
    DropdownMenuItem(
        text = { Text(tabs.str(R.string.open_outside)) },
        onClick = onOpenOutside
    )

    // The reset item is shown only while tabs.mediaDecided(tab) is true.
    if (tabs.mediaDecided(tab)) {
        val onResetMedia = remember(tabs, tab) {
            {
                state.value = false
                tabs.resetMedia(tab)
            }
        }
        DropdownMenuItem(
            text = { Text(tabs.str(R.string.media_reset)) },
            onClick = onResetMedia
        )
    }

    // Sets the close action apart from the other items.
    HorizontalDivider()

    val onClose = remember(tabs, tab) {
        {
            state.value = false
            tabs.close(tab)
        }
    }
    DropdownMenuItem(
        text = {
            Text(
                tabs.str(R.string.close_this_page),
                color = MaterialTheme.colorScheme.error
            )
        },
        onClick = onClose
    )
}

// A page's state, from its failure, its reopening flag and the link to its peer.
internal fun pageState(tabs: Tabs, t: Tab): Windows.State {
    // The third argument is the entry in tabs.links under the key that Windows.peerOf gives for
    // this tab's key.
    return Windows.page(
        t.failure != null,
        t.reopening,
        tabs.links[Windows.peerOf(t.key)]
    )
}

// The status text for a page state; FAILED carries the given reason, or a
// generic one when there is none.
internal fun stateText(tabs: Tabs, s: Windows.State, reason: String?): String {
    return when (s) {
        // For example, FAILED with reason null formats st_failed with the short_broken text.
        Windows.State.FAILED -> tabs.str(R.string.st_failed, reason ?: tabs.str(R.string.short_broken))
        Windows.State.AWAY -> tabs.str(R.string.short_away)
        Windows.State.RECONNECTING -> tabs.str(R.string.short_reconnecting)
        Windows.State.DIRECT -> tabs.str(R.string.st_direct)
        Windows.State.RELAYED -> tabs.str(R.string.st_relayed)
        Windows.State.CONNECTED -> tabs.str(R.string.st_connected)
        Windows.State.CONNECTING -> tabs.str(R.string.st_connecting)
        Windows.State.IDLE -> tabs.str(R.string.st_idle)
        // NONE looks up no resource and returns an empty string.
        Windows.State.NONE -> ""
    }
}

@Composable
private fun isDark(): Boolean = MaterialTheme.colorScheme.background.luminance() < 0.5f

// Colour pair per state: green for live connections, amber for AWAY and
// FAILED, neutral for the rest.
@Composable
fun Windows.State.toneColors(): Pair<Color, Color> {
    val dark = isDark()
    // The else branch covers CONNECTING, IDLE, RECONNECTING and NONE; only its first colour
    // depends on the theme.
    return when (this) {
        Windows.State.AWAY, Windows.State.FAILED -> Color(0xFFF59E0B) to
            Color(if (dark) 0xFFFBBF24 else 0xFFB45309)
        Windows.State.DIRECT, Windows.State.RELAYED, Windows.State.CONNECTED -> Color(
            0xFF10B981
        ) to Color(if (dark) 0xFF34D399 else 0xFF047857)
        else -> Color(if (dark) 0xFF475569 else 0xFFCBD5E1) to MaterialTheme.colorScheme.onSurfaceVariant
    }
}

/*
 * Draws the window grid's top bar, reading the page count and localized strings from a Tabs object
 * and sending the close-all tap back to it.
 */

// Header of the window grid: a status-bar-padded column with a title row, a page count,
// an optional "close all" button and a divider.
@Composable
private fun WindowGridHeader(scheme: ColorScheme, tabs: Tabs) {
    // Status-bar padding keeps the title clear of the system bar when the grid is drawn edge to
    // edge.
    Column(Modifier.statusBarsPadding(), Arrangement.Top, Alignment.Start) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(start = 16.dp, end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(tabs.str(R.string.windows), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // Weight 1 lets the count take the leftover width, pushing the button to the row's
            // end; with zero pages the text is empty.
            Text(
                if (tabs.count > 0) tabs.str(R.string.n_pages, tabs.count) else "",
                modifier = Modifier.weight(1f),
                color = scheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
            // Remembering the bound reference keyed on tabs keeps onClick stable across
            // recompositions until another Tabs instance arrives; the button appears only when
            // count is above zero.
            if (tabs.count > 0) TextButton(onClick = remember(tabs) { tabs::closeAll }) {
                Text(tabs.str(R.string.close_all), fontSize = 14.sp)
            }
        }
        HorizontalDivider(color = scheme.surfaceVariant)
    }
}

/*
 * Draws one clickable card for a browser window: a fixed-ratio preview box above three text lines.
 * Inside the box the layers are stacked in declaration order: the snapshot or a placeholder icon,
 * an optional dimming overlay with a message, the type badge, and the close button. A tap anywhere
 * on the card calls open, but a tap on the close target calls close instead. Only the marked ring
 * takes its color from the theme, and the name, device and state lines are each held to a single
 * line.
 */

// One browser window card: its snapshot or placeholder, a type badge, a close button,
// and the name, device and state lines below.
@Composable
internal fun WindowCard(
  tabs: Tabs, name: String, device: String, kind: String, desk: Boolean,
  snapshot: ImageBitmap?, marked: Boolean, state: Windows.State, words: String, dim: String?,
  open: () -> Unit, close: () -> Unit,
) {
  // Only the ring uses a theme color; the scrim, badge and close-circle colors are fixed values,
  // so they look the same in every color scheme.
  val scheme = MaterialTheme.colorScheme
  val shape = RoundedCornerShape(12.dp)
  val scrim = Color(0xB8F8FAFC)
  val badge = Color(0xFF334155)
  val ring = scheme.primary
  // The label is resolved here, outside the semantics block, and is the close button's only
  // accessible name.
  val closeLabel = tabs.str(R.string.close_page)
  // The close button's own clickable handles taps inside its 40dp area, so those taps call close
  // and do not also reach this open handler.
  Column(
    modifier = Modifier.fillMaxWidth().clickable(onClick = open),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // The ring is drawn before shadow and clip, so the clip does not cut it off, while everything
    // after the clip is trimmed to the rounded shape. An aspect ratio of 0.8 makes the box taller
    // than wide, so a 160dp-wide card is 200dp tall.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .aspectRatio(0.8f)
        // The "marked" ring: a stroke in the theme's primary just outside the card.
        .then(
          if (marked) Modifier.drawBehind {
            // The ring rectangle grows by 3dp on every side, so its size is the card size plus
            // 6dp. Its 15dp corner radius is the card's 12dp plus that 3dp, which keeps the
            // corners parallel. The 2dp stroke is centered on that path, so it covers 2dp to 4dp
            // outside the card.
            val off = 3.dp.toPx()
            drawRoundRect(
              color = ring, topLeft = Offset(-off, -off),
              size = Size(size.width + off * 2, size.height + off * 2),
              cornerRadius = CornerRadius(15.dp.toPx()),
              style = Stroke(width = 2.dp.toPx())
            )
          } else Modifier
        )
        .shadow(2.dp, shape)
        .clip(shape)
        .background(if (desk) Color(0xFF0F172A) else Color.White)
        .border(1.dp, scheme.surfaceVariant, shape),
      contentAlignment = Alignment.TopStart,
    ) {
      // Both snapshot branches are tested before the placeholder branches, so any snapshot
      // replaces the icon, and desk only chooses between fitting and filling.
      when {
        // Desktop snapshots are fitted whole; the dark background shows around them.
        snapshot != null && desk -> Image(
          bitmap = snapshot, contentDescription = null,
          modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
        )
        // Other snapshots fill the width, anchored at the top; what falls outside the card is cut off.
        snapshot != null -> Image(
          bitmap = snapshot, contentDescription = null,
          modifier = Modifier.fillMaxSize(),
          contentScale = ContentScale.FillWidth, alignment = Alignment.TopCenter,
        )
        // With no snapshot, a 44dp screen icon is centered for desktop windows and a 40dp globe
        // for all others.
        desk -> Screen(Modifier.align(Alignment.Center).size(44.dp),
          Color(0xFF64748B))
        else -> Globe(Modifier.align(Alignment.Center).size(40.dp),
          Color(0xFFB0B8C4))
      }
      // Optional overlay with a centered message over the preview.
      if (dim != null) Box(
        modifier = Modifier.matchParentSize().background(scrim).padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
      ) {
        // The overlay is declared before the badge and close button, so both are drawn above the
        // scrim, and closing still works while a message is shown.
        Text(
          text = dim, color = badge,
          fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 18.sp,
        )
      }
      // The type badge.
      Row(
        modifier = Modifier
          .align(Alignment.TopStart)
          .padding(6.dp)
          .background(Color.White.copy(alpha = 0.92f), RoundedCornerShape(7.dp))
          .padding(horizontal = 7.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
      ) {
        // The badge icon follows the same desk choice as the placeholder, drawn small in the badge
        // color next to the kind text.
        if (desk) Screen(Modifier.size(12.dp), badge) else Globe(Modifier.size(11.dp), badge)
        Text(text = kind, fontSize = 11.sp, lineHeight = 14.sp, maxLines = 1, color = badge)
      }
      // Close: a dark circle with a white X and no ripple.
      // Its 40dp touch target is larger than the 28dp circle it shows.
      val interactions = remember { MutableInteractionSource() }
      // The 28dp circle is centered in this 40dp box, so it sits (40 − 28) / 2 = 6dp from the top
      // and right edges, the same inset as the badge on the left.
      Box(
        modifier = Modifier
          .align(Alignment.TopEnd)
          .size(40.dp)
          .clickable(interactionSource = interactions, indication = null, onClick = close)
          .semantics { contentDescription = closeLabel; role = Role.Button },
        contentAlignment = Alignment.Center,
      ) {
        Box(
          modifier = Modifier.size(28.dp)
            .background(Color(0x990F172A), CircleShape),
          contentAlignment = Alignment.Center,
        ) {
          // The icon has no description of its own because the enclosing box already exposes the
          // close label and the button role.
          Icon(Icons.Default.Close, contentDescription = null, Modifier.size(16.dp),
            tint = Color.White)
        }
      }
    }
    Text(
      name, Modifier.padding(top = 8.dp), fontSize = 14.sp,
      fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1,
    )
    Text(
      // A blank stands in for a missing value so every card keeps the same height.
      text = device.ifEmpty { " " }, color = scheme.onSurfaceVariant,
      fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1,
    )
    // When words is empty, a blank line is shown and state is passed as null, so an empty state
    // line keeps its height without showing a state.
    StateLine(words.ifEmpty { " " }, state.takeIf { words.isNotEmpty() }, 12.sp,
      7.dp, Modifier.padding(top = 2.dp))
  }
}

/*
 * Draws an empty-state screen: a tinted icon badge, a title, an explanatory line and a button,
 * stacked and centered in a scrollable column. All text is looked up through the given Tabs
 * object, and the button's click calls its hide method.
 */

@Composable
private fun NoWindows(tabs: Tabs) {
    val colorScheme = MaterialTheme.colorScheme
    // verticalScroll keeps the content reachable when the screen is shorter than the 60dp top
    // padding plus the stacked items.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 60.dp, end = 20.dp),
        Arrangement.Top,
        Alignment.CenterHorizontally
    ) {
        // copy(.1f) sets the primary color's alpha to 10%, giving a faint 56dp rounded square
        // behind the 26dp icon.
        Box(
            Modifier
                .size(56.dp)
                .background(colorScheme.primary.copy(.1f), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center
        ) {
            PagesIcon(Modifier.size(26.dp), colorScheme.primary)
        }
        // Strings are fetched via tabs.str instead of a Compose resource call.
        Text(
            tabs.str(R.string.windows_none),
            modifier = Modifier.padding(top = 12.dp),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            tabs.str(R.string.windows_none_text),
            modifier = Modifier.padding(top = 4.dp),
            color = colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
        // remember(tabs) keeps one click lambda across recompositions and only builds a new one
        // when a different tabs instance is passed.
        OutlinedButton(
            remember(tabs) { { tabs.hide() } },
            modifier = Modifier.padding(top = 16.dp),
            shape = RoundedCornerShape(10.dp)
        ) {
            Text(
                tabs.str(R.string.to_home),
                fontSize = 14.sp,
            )
        }
    }
}

/*
 * Draws a small tab that hides the navigation when tapped or dragged, or shows AppsButton instead
 * when navigation is already hidden or absent. The tab sits at the leading edge or at the bottom,
 * depending on the nav insets in Tabs. Both gestures call tabs.hideNav, and the handle keeps no
 * state of its own.
 */

@Composable
fun NavHandle(tabs: Tabs) {
    if (tabs.navHidden || tabs.navNone) { AppsButton(tabs); return }
    // Side placement needs zero bottom inset and a positive leading one: navBottom 0f with
    // navLeading 48f gives the side tab, while any navBottom above 0f gives the bottom tab.
    val side = tabs.navBottom == 0f && tabs.navLeading > 0f
    val c = MaterialTheme.colorScheme
    // Only the corners facing away from the screen edge are rounded: the right corners in side
    // mode, the top corners at the bottom.
    val shape = if (side) RoundedCornerShape(0.dp, 12.dp, 12.dp, 0.dp) else RoundedCornerShape(12.dp, 12.dp, 0.dp, 0.dp)
    // The label is read here so the semantics lambda captures a plain string.
    val what = tabs.str(R.string.hide_navigation)
    // Remembered so one interaction source lasts across recompositions; with indication null a tap
    // shows no ripple.
    val hit = remember { MutableInteractionSource() }
    // a tap, or a drag of more than 20dp away from the screen edge, hides the nav bar
    Box(Modifier.fillMaxSize()) {
        // The touch target is larger than the visible tab: 40x112dp against 22x72dp in side mode.
        Box(
            Modifier.align(if (side) Alignment.CenterStart else Alignment.BottomCenter)
                .size(width = if (side) 40.dp else 112.dp, height = if (side) 112.dp else 44.dp)
                .pointerInput(side) {
                    // The side key restarts the detector when placement flips, so the direction
                    // rule below matches the layout.
                    var acc = Offset.Zero
                    // Changes are consumed so parents do not also react, and a drag the other way
                    // gives a negative value and never hides: in side mode acc.x of -30dp gives
                    // out 30dp, which is over 20dp.
                    detectDragGestures(
                        onDragStart = { acc = Offset.Zero },
                        onDrag = { change, d -> change.consume(); acc += d },
                        onDragEnd = {
                            val out = if (side) -acc.x else acc.y
                            if (out > 20.dp.toPx()) tabs.hideNav()
                        }
                    )
                }
                .clickable(interactionSource = hit, indication = null, onClick = { tabs.hideNav() })
                .semantics { contentDescription = what; role = Role.Button },
            contentAlignment = if (side) Alignment.CenterStart else Alignment.BottomCenter
        ) {
            Box(
                Modifier.size(width = if (side) 22.dp else 72.dp, height = if (side) 72.dp else 22.dp)
                    .shadow(3.dp, shape)
                    .background(c.background, shape)
                    .border(0.5.dp, c.surfaceVariant, shape),
                contentAlignment = Alignment.Center
            ) {
                // The parent's semantics already carry the label, so the icon has no content
                // description.
                Icon(
                    if (side) Icons.AutoMirrored.Filled.KeyboardArrowLeft else Icons.Default.KeyboardArrowDown,
                    null, Modifier.size(20.dp), tint = c.onSurfaceVariant
                )
            }
        }
    }
}

/*
 * Draws a round button that floats over the screen and can be dragged anywhere inside the
 * status-bar and gesture-inset padding. Its resting position comes from `tabs.appsX` and
 * `tabs.appsY` as fractions of the free travel area. While a drag runs, a local pixel position
 * overrides those fractions. When the drag ends, the position is turned back into fractions and
 * passed to `tabs.moveAppsButton`. A tap calls `appsButtonTapped`, and a count badge appears once more
 * than one tab exists.
 */

@Composable
private fun AppsButton(tabs: Tabs) {
    val colorScheme = MaterialTheme.colorScheme
    val d = LocalDensity.current
    val desc = tabs.str(R.string.switch_pages)
    // Extra bottom room where the gesture area reaches above the navigation bar
    val inset = with(d) {
        (WindowInsets.mandatorySystemGestures.getBottom(d) - WindowInsets.navigationBars.getBottom(d))
            .coerceAtLeast(0).toDp()
    }
    val buttonSize = 52.dp
    val buttonPadding = 6.dp

    BoxWithConstraints(
        Modifier.fillMaxSize().statusBarsPadding()
            .padding(start = buttonPadding, top = buttonPadding, end = buttonPadding, bottom = inset + buttonPadding)
    ) {
        // Horizontal travel range in pixels is the area width minus the button width, floored at 1
        // so the divisions at drag end never divide by zero. Example: 400dp wide at density 2
        // gives (400 − 52) × 2 = 696px.
        val w = (with(d) { (maxWidth - buttonSize).toPx() }).coerceAtLeast(1f)
        val h = (with(d) { (maxHeight - buttonSize).toPx() }).coerceAtLeast(1f)
        // Holds the live pixel position during a drag; null means the position is read from the
        // stored fractions instead.
        val drag = remember { mutableStateOf<Offset?>(null) }
        var dragPx by drag
        // Example: with `appsX` = 0.5 and w = 696, the button sits at x = 348px.
        val currentPos = dragPx ?: Offset(tabs.appsX * w, tabs.appsY * h)
        // The drag handler outlives recompositions, so it reads the latest position through this
        // State instead of capturing a stale value.
        val posState = rememberUpdatedState(currentPos)
        // Uses the lambda form of offset, rebuilt whenever `currentPos` changes.
        val offset = remember<Density.() -> IntOffset>(currentPos) {
            { IntOffset(currentPos.x.roundToInt(), currentPos.y.roundToInt()) }
        }

        // The handler is rebuilt when `tabs` or the travel range changes; `posState` stays the
        // same State object across recompositions.
        val handler = remember(tabs, w, h, posState) { AppsButtonDrag(drag, tabs, w, h, posState) }

        // The offset comes before size, so only the button moves. The `pointerInput` is keyed on
        // w, h and the handler, so gesture detection restarts when any of them changes.
        Box(
            Modifier
                .offset(offset)
                .size(buttonSize)
                .pointerInput(w, h, handler)
                .shadow(6.dp, CircleShape)
                .background(colorScheme.surface.copy(alpha = 0.94f), CircleShape)
                .border(.5.dp, colorScheme.outlineVariant, CircleShape)
                .clickable { tabs.appsButtonTapped() }
                .semantics { contentDescription = desc; role = Role.Button },
            contentAlignment = Alignment.Center
        ) {
            PagesIcon(Modifier.size(24.dp), colorScheme.primary)

            // Show page count badge for multiple tabs
            if (tabs.count > 1) {
                // The badge is pinned to the top-end corner and shows `tabs.count` in a 17dp
                // primary-colored circle.
                Text(
                    text = tabs.count.toString(),
                    modifier = Modifier.align(Alignment.TopEnd).offset(x = (-4).dp, y = 4.dp)
                        .background(colorScheme.primary, CircleShape).size(17.dp)
                        .wrapContentHeight(),
                    color = colorScheme.onPrimary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold)
                )
            }
        }
    }
}

/*
 * Three private composables draw outline icons on a Canvas: a 2x2 grid of squares, a monitor on a
 * stand, and a globe. Each one scales its geometry from the canvas's shorter side. The tile and
 * monitor icons use a 24-unit design grid anchored at the top-left corner, while the globe is
 * centred on the canvas.
 */

@Composable
private fun PagesIcon(modifier: Modifier, color: Color) {
    Canvas(modifier) {
        // One design unit is a 24th of the shorter side, so on a 48x30 canvas u is 1.25 and the
        // icon fills the top-left 30x30 region.
        val u = size.minDimension / 24f
        val sw = 1.8f * u
        val style = Stroke(width = sw, join = StrokeJoin.Round)
        // 2x2 grid of outlined squares
        for (x in listOf(4f, 13f)) for (y in listOf(4f, 13f)) {
            // Squares start at 4 and 13 and are 7 units wide, so they span 4..11 and 13..20,
            // leaving a 2-unit gap.
            val s = 7f * u
            drawRect(color, topLeft = Offset(x * u, y * u), size = Size(s, s), style = style)
        }
    }
}

@Composable
private fun Screen(modifier: Modifier, color: Color) {
    Canvas(modifier) {
        val u = size.minDimension / 24f
        val style = Stroke(width = 1.8f * u, join = StrokeJoin.Round)

        // The frame runs from x 2 to 22 and y 4 to 17, so the stem drawn below starts exactly on
        // its bottom edge.
        val w = 20f * u
        val h = 13f * u

        drawRoundRect(
            color,
            topLeft = Offset(2.0f * u, 4.0f * u),
            size = Size(w, h),
            cornerRadius = CornerRadius(1.5f * u, 1.5f * u),
            style = style
        )

        // stand/stem at the bottom
        drawLine(
            color,
            start = Offset(12f * u, 17.0f * u),
            end = Offset(12f * u, 20f * u),
            strokeWidth = style.width
        )

        // base
        drawLine(
            color,
            start = Offset(8f * u, 20f * u),
            end = Offset(16f * u, 20f * u),
            strokeWidth = style.width
        )
    }
}

@Composable
private fun Globe(modifier: Modifier, color: Color) {
    Canvas(modifier) {
        // The radius is half the shorter side and the stroke is centred on the path, so half of
        // each stroke lies outside the canvas.
        val s = size.minDimension / 2f
        val sw = s * 0.08f
        val style = Stroke(width = sw)
        drawCircle(color, radius = s, style = style)
        // longitude ellipse
        val cx = center.x; val cy = center.y
        drawOval(color, topLeft = Offset(cx - s * 0.45f, cy - s), size = Size(s * 0.9f, s * 2f), style = style)
        // equator
        drawLine(color, start = Offset(cx - s, cy), end = Offset(cx + s, cy), strokeWidth = sw)
        // lat lines
        drawLine(color, start = Offset(cx - s * 0.87f, cy - s * 0.5f), end = Offset(cx + s * 0.87f, cy - s * 0.5f), strokeWidth = sw)
        // At y = ±0.5s the circle's half-width is √(1 − 0.25) ≈ 0.87s, so both latitude lines end
        // on the outline.
        drawLine(color, start = Offset(cx - s * 0.87f, cy + s * 0.5f), end = Offset(cx + s * 0.87f, cy + s * 0.5f), strokeWidth = sw)
    }
}

/*
 * The carousel: the header, then the no-windows placeholder or a grid of tab cards, desk cards and
 * a closing note. A tab card swiped up far enough is closed; a shorter swipe springs back.
 */
@Composable
fun WindowGrid(tabs: Tabs) {
    val scheme = MaterialTheme.colorScheme
    Column(Modifier.fillMaxSize().background(scheme.background)) {
        WindowGridHeader(scheme, tabs)
        if (tabs.count == 0) {
            NoWindows(tabs)
        } else {
            // At least two columns, each about 192dp wide
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                val cols = maxOf(2, ((maxWidth - 20.dp) / 192.dp).toInt())
                val pages = tabs.list
                val desks = tabs.desks
                LazyVerticalGrid(
                    columns = GridCells.Fixed(cols),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    val page = TabCellContent(pages, tabs)
                    items(pages.size, ItemKeyAt({ it.id }, pages), null, ItemTypeAt(NullContentType, pages)) { i ->
                        Liftable(tabs, pages[i]) { page(this, i) }
                    }
                    val desk = DeskCellContent(desks, tabs)
                    items(desks.size, DeskItemKeyAt({ it.key }, desks), null, DeskItemTypeAt(NullKey, desks)) { i ->
                        desk(this, i)
                    }
                    item(key = "note", span = { GridItemSpan(maxLineSpan) }) {
                        Text(
                            text = tabs.str(R.string.windows_note, Tabs.MAX),
                            modifier = Modifier.padding(start = 4.dp, top = 2.dp, end = 4.dp),
                            fontSize = 12.sp,
                            color = scheme.onSurfaceVariant,
                            lineHeight = 18.sp,
                        )
                    }
                }
            }
        }
    }
}

// A tab card that follows an upward swipe and closes its tab past a third of its height.
@Composable
private fun Liftable(tabs: Tabs, tab: Tab, content: @Composable () -> Unit) {
    val lift = remember(tab) { Animatable(0f) }
    val scope = rememberCoroutineScope()
    Box(
        Modifier
            .graphicsLayer { translationY = lift.value }
            .pointerInput(tab) {
                detectVerticalDragGestures(
                    onDragEnd = {
                        scope.launch {
                            if (lift.value < -size.height / 3f) liftAndClose(lift, tabs, tab)
                            else settleLift(lift)
                        }
                    },
                    onDragCancel = { scope.launch { resetLift(lift) } },
                ) { change, dy ->
                    change.consume()
                    scope.launch { snapLift(lift, minOf(0f, lift.value + dy)) }
                }
            }
    ) { content() }
}

// Puts a tab's WebView into its host, taking it out of any other parent first.
fun host(box: FrameLayout, view: WebView) {
    if (view.parent === box) return
    (view.parent as? ViewGroup)?.removeView(view)
    box.removeAllViews()
    box.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
}

// The state line's text style.
val MonoStyle = TextStyle(fontFamily = FontFamily.Monospace)
