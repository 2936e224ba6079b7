/*
 * Draws the window switcher: a header strip on a surface, then either an empty-state view or a
 * lazy grid of tab cards, desk cards and a closing note. All data comes from the Tabs object.
 * Cards read its list, current index and desks, and send taps back through switchTo, closeAt,
 * switchToDesk and closeDesk, using the position each item had when it was composed. Labels come
 * through tabs.str so they follow string resources. The column count is worked out from the width
 * that BoxWithConstraints measures.
 */
package com.obleria.npf

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Window grid screen: a surface on top, then either the no-windows placeholder
// or a lazy grid of tab and desk cards followed by a full-width note.
@Composable
private fun windowGridContent(scheme: ColorScheme, tabs: Tabs) {
    Column(Modifier.fillMaxSize()) {
        // The header sits outside the branch below, so it is shown whether or not any windows
        // exist.
        Surface(color = scheme.surface) {
            windowGridSurfaceContent(scheme, tabs)
        }
        // Only tabs.count decides this branch. When it is zero, desks and the note are hidden too,
        // because they exist only inside the grid.
        if (tabs.count == 0) {
            NoWindows(tabs)
        } else {
            // weight(1f) gives this box the height left under the header, and BoxWithConstraints
            // supplies maxWidth for the column count. For example, 412dp gives (412-20)/192 =
            // 2.04, so 2 columns; 800dp gives 780/192 = 4.06, so 4; 300dp gives 1.45, which
            // truncates to 1 and is raised to 2.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                // At least two columns, each about 192dp wide
                val cols = maxOf(2, ((maxWidth - 20.dp) / 192.dp).toInt())
                // Fixed columns split the width left after 32dp of side padding and 12dp gaps
                // evenly. Rows are 16dp apart, and the 24dp bottom padding keeps the note clear of
                // the edge.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(cols),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Items are keyed by tab id so item state follows a tab when the list changes.
                    // Keys must be unique across the whole grid, including desk serials and the
                    // "note" key.
                    items(tabs.list, key = { it.id }) { tab ->
                        val idx = tabs.list.indexOf(tab)
                        // tabs.current is compared with a list position, not an id. The position
                        // is looked up with indexOf on each composition and captured by the click
                        // and close lambdas below.
                        val isCurrent = idx == tabs.current
                        // An aspect ratio of 0.5625 makes a portrait card whose height is width /
                        // 0.5625, so a 180dp-wide card is 320dp tall. The current tab gets
                        // primaryContainer and a 2dp primary border; every other tab gets an
                        // 85%-alpha container and no border.
                        Card(
                            modifier = Modifier.fillMaxWidth().aspectRatio(0.5625f)
                                .clickable { tabs.switchTo(idx) },
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = if (isCurrent) MaterialTheme.colorScheme.primaryContainer
                                    else MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.85f),
                            ),
                            border = if (isCurrent) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
                        ) {
                            Column(Modifier.fillMaxSize()) {
                                // The header row holds an icon, the title and a close button; its
                                // 8dp padding sets the inset for all three.
                                Row(
                                    Modifier.fillMaxWidth().border(
                                        width = 0.dp, color = Color.Transparent
                                    ).padding(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Incognito tabs show the VisibilityOff icon and other tabs
                                    // show the globe. The icon is decorative, so it has no content
                                    // description.
                                    Icon(
                                        imageVector = if (tab.incognito) Icons.Filled.VisibilityOff
                                            else Icons.Filled.Language,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                    Spacer(Modifier.width(4.dp))
                                    // The label falls back in order: title, then URL, then the
                                    // new_tab string. A blank title with a non-blank URL shows the
                                    // URL. weight(1f) lets the label take only the leftover width,
                                    // so the close button is never pushed out, and long text is
                                    // cut to one ellipsized line.
                                    Text(
                                        text = tab.title.ifBlank { tab.url.ifBlank { tabs.str(com.obleria.npf.R.string.new_tab) } },
                                        modifier = Modifier.weight(1f),
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        color = MaterialTheme.colorScheme.onSurface,
                                    )
                                    // Closes the tab by the position captured at composition, not
                                    // by id.
                                    IconButton(
                                        onClick = { tabs.closeAt(idx) },
                                        modifier = Modifier.size(20.dp),
                                    ) {
                                        Icon(Icons.Filled.Close, tabs.str(com.obleria.npf.R.string.close_tab),
                                            modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                }
                                // The body fills the rest of the card's height and shows the first
                                // character of the title. A blank title leaves the body empty,
                                // because take(1) gives an empty string and the URL fallback is
                                // not used here.
                                Box(
                                    Modifier.fillMaxWidth().weight(1f)
                                        .background(MaterialTheme.colorScheme.surfaceContainer),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(""+tab.title.take(1), fontSize = 28.sp)
                                }
                            }
                        }
                    }
                    // Desk cards come after all tab cards and are keyed by serial. switchToDesk
                    // and closeDesk receive the desk's indexOf position.
                    items(tabs.desks, key = { it.serial }) { desk ->
                        val didx = tabs.desks.indexOf(desk)
                        // A desk is never marked as current: it always gets the same 95%-alpha
                        // container and no border.
                        Card(
                            modifier = Modifier.fillMaxWidth().aspectRatio(0.5625f)
                                .clickable { tabs.switchToDesk(didx) },
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.95f),
                            ),
                        ) {
                            Column(Modifier.fillMaxSize()) {
                                Row(Modifier.fillMaxWidth().padding(8.dp),
                                    verticalAlignment = Alignment.CenterVertically) {
                                    Icon(
                                        imageVector = if (desk.incognito) Icons.Filled.VisibilityOff else Icons.Filled.Language,
                                        contentDescription = null, modifier = Modifier.size(16.dp),
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                    Spacer(Modifier.width(4.dp))
                                    // Unlike tabs, a blank desk title falls back straight to the
                                    // new_tab string, with no URL step.
                                    Text(desk.title.ifBlank { tabs.str(com.obleria.npf.R.string.new_tab) },
                                        modifier = Modifier.weight(1f), fontSize = 11.sp,
                                        fontWeight = FontWeight.SemiBold, maxLines = 1,
                                        overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurface)
                                    IconButton(onClick = { tabs.closeDesk(didx) }, modifier = Modifier.size(20.dp)) {
                                        Icon(Icons.Filled.Close, tabs.str(com.obleria.npf.R.string.close_tab),
                                            modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                }
                                Box(Modifier.fillMaxWidth().weight(1f).background(MaterialTheme.colorScheme.surfaceContainer),
                                    contentAlignment = Alignment.Center) {
                                    // Shows the first character of the desk title, or nothing when
                                    // the title is empty.
                                    Text(""+desk.title.take(1), fontSize = 28.sp)
                                }
                            }
                        }
                    }
                    // Spanning maxLineSpan gives the note a full row of its own at the very end of
                    // the grid, after the last tab and desk cards.
                    item(key = "note", span = { GridItemSpan(maxLineSpan) }) {
                        // The note colour comes from the scheme parameter, while the cards use
                        // MaterialTheme.colorScheme; both the scheme and the integer argument are
                        // passed into the windows_note string.
                        Text(
                            text = tabs.str(com.obleria.npf.R.string.windows_note, 8),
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
