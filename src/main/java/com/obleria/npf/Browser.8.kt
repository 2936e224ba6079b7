/*
 * Draws a small tab that hides the navigation when tapped or dragged, or shows AppsButton instead
 * when navigation is already hidden or absent. The tab sits at the leading edge or at the bottom,
 * depending on the nav insets in Tabs. Both gestures call tabs.hideNav, and the handle keeps no
 * state of its own.
 */
package com.obleria.npf

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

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
