/*
 * Draws a grid of window cards from a Tabs object, with a header showing the saved-window count
 * and an add button, followed by rows of cards laid out by tabs.buildWindowRows(). Each card reads
 * the window from getWindow, its state from windowStates and the active id from currentWindowId,
 * then shows its 1-based number, tab count, first host, a status line and an auto-play note.
 * Tapping a card calls switchWindow. While the screen's lifecycle is at least STARTED,
 * collectWindowTabs(tabs) runs alongside the UI.
 */
package com.obleria.npf

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

// Single-line status text, preceded by a colored dot when a state is known.
@Composable
private fun StateLine(
    text: String,
    state: Windows.State?,
    size: TextUnit,
    dot: Dp,
    modifier: Modifier = Modifier,
) {
    // toneColors yields a (dot, text) color pair. With no state, the dot is transparent and the
    // text uses the theme's muted onSurfaceVariant.
    val (dotColor, fg) = state?.let { it.toneColors() }
        ?: (Color.Transparent to MaterialTheme.colorScheme.onSurfaceVariant)
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot is added only when a state exists. spacedBy puts space only between children, so
        // a stateless line has no leading gap.
        if (state != null) Box(Modifier.size(dot).background(dotColor, CircleShape))
        // Long status strings are cut to one line with an ellipsis, so the line never grows taller
        // than the card allows.
        Text(
            text,
            color = fg,
            fontSize = size,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Each recomposition reads the Tabs fields again, so the grid always reflects the current list,
 * active window and states.
 */
@Composable
fun WindowGrid(tabs: Tabs) {
    val cs = MaterialTheme.colorScheme
    val lc = LocalLifecycleOwner.current
    // repeatOnLifecycle cancels the block when the lifecycle drops below STARTED and launches it
    // again on return. Keying the effect on the owner restarts it if the owner changes.
    LaunchedEffect(lc) { lc.repeatOnLifecycle(Lifecycle.State.STARTED) { collectWindowTabs(tabs) } }
    Surface(
        color = cs.surfaceContainer,
    ) {
        // safeDrawing padding keeps the header and cards clear of system bars and display cutouts.
        Column(Modifier.windowInsetsPadding(WindowInsets.safeDrawing)) {
            Row(
                Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
                ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("窗口", fontFamily = FontFamily.Monospace, fontSize = 12.sp, fontWeight = FontWeight.Medium, color = cs.onSurface)
                    Spacer(Modifier.width(8.dp))
                    // The header count is savedWindows.size, independent of how many cards
                    // buildWindowRows lays out.
                    Text("${tabs.savedWindows.size}", fontFamily = FontFamily.Monospace, fontSize = 10.sp, color = cs.onSurfaceVariant)
                }
                MiniIconButton(painterResource(R.drawable.add), "添加窗口") { tabs.addNewWindow() }
            }
            // rows is a list of rows, each holding window indices. Those indices are passed to
            // getWindow, compared with currentWindowId and shown as wi + 1.
            val rows = tabs.buildWindowRows()
            val activeW = tabs.currentWindowId
            // contentKey is the row count, so the transition plays only when the number of rows
            // changes. For example, going from 3 rows to 4 animates, but changes that keep 3 rows
            // update in place.
            AnimatedContent(
                rows,
                modifier = Modifier
                    .padding(8.dp)
                    .align(Alignment.CenterHorizontally),
                contentKey = { it.size },
                contentAlignment = Alignment.Center,
            ) { tgtRows ->
                Column {
                    for (row in tgtRows) {
                        Row(Modifier.align(Alignment.CenterHorizontally)) {
                            for (wi in row) {
                                val sw = tabs.getWindow(wi)
                                val active = wi == activeW
                                // Falls back to the first tab's url when it has no host. The value
                                // is null for a window with no tabs, which shows "无标签".
                                val firstHost = sw.tabs.firstOrNull()?.let { it.host ?: it.url }
                                val st = tabs.windowStates[wi]
                                // Cards without a known state get an outlineVariant dot and tint
                                // instead of a state color.
                                val tone = if (st != null) { val (d, _) = st.toneColors(); d } else cs.outlineVariant
                                Surface(
                                    onClick = { tabs.switchWindow(wi) },
                                    color = if (active) cs.primaryContainer else cs.surfaceContainerHighest,
                                    border = BorderStroke(if (active) 1.5.dp else 0.5.dp, if (active) cs.primary else cs.outlineVariant),
                                    shape = RoundedCornerShape(10.dp),
                                    modifier = Modifier.size(width = 86.dp, height = 65.dp),
                                ) {
                                    Column(
                                        Modifier.drawBehind { drawRect(tone.copy(alpha = if (active) 0.18f else 0.08f)) }.padding(8.dp),
                                        verticalArrangement = Arrangement.spacedBy(2.dp),
                                    ) {
                                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                            // The weighted inner row takes the leftover width,
                                            // which pushes the tab count to the card's right edge.
                                            Row(Modifier.weight(1f, fill = true), verticalAlignment = Alignment.CenterVertically) {
                                                Box(Modifier.size(12.dp).background(tone, CircleShape))
                                                Spacer(Modifier.width(3.dp))
                                                Text("#${wi + 1}", color = if (active) cs.primary else cs.onSurface, fontSize = 10.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Medium)
                                            }
                                            Spacer(Modifier.width(10.dp))
                                            Text("${sw.tabs.size}", color = cs.onSurfaceVariant, fontSize = 9.sp)
                                        }
                                        Text(
                                            firstHost ?: "无标签",
                                            fontFamily = FontFamily.Monospace,
                                            fontSize = 7.sp,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            color = if (active) cs.primary.copy(alpha = 0.6f) else cs.onSurfaceVariant,
                                        )
                                        StateLine(
                                            (st?.message?.ifBlank { st.stage } ?: sw.activeTab()?.url)?.take(30) ?: "待加载",
                                            st,
                                            5.sp,
                                            7.dp,
                                        )
                                        // The auto-play note is queried per window index on every
                                        // recomposition.
                                        if (tabs.isWindowAutoPlaying(wi)) {
                                            Text("自动播放中", color = cs.onSurfaceVariant)
                                        }
                                        // This box fills whatever height and width remain in the
                                        // card below the text lines, as a rounded, clipped
                                        // surfaceContainerLow area.
                                        Box(
                                            Modifier
                                                .fillMaxHeight()
                                                .fillMaxWidth()
                                                .padding(top = 2.dp)
                                                .clip(RoundedCornerShape(5.dp))
                                                .background(cs.surfaceContainerLow)
                                                .alpha(0f)
                                                .border(1.dp, cs.primary, RoundedCornerShape(5.dp)),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
