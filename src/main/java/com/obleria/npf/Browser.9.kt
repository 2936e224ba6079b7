/*
 * Draws a round button that floats over the screen and can be dragged anywhere inside the
 * status-bar and gesture-inset padding. Its resting position comes from `tabs.appsX` and
 * `tabs.appsY` as fractions of the free travel area. While a drag runs, a local pixel position
 * overrides those fractions. When the drag ends, the position is turned back into fractions and
 * passed to `tabs.commitApps`. A tap calls `appsButtonTapped`, and a count badge appears once more
 * than one tab exists.
 */
package com.obleria.npf

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.mandatorySystemGestures
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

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
        var dragPx by remember { mutableStateOf<Offset?>(null) }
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
        val handler = remember(tabs, w, h, posState) {
            PointerInputEventHandler {
                // On drag end, pixels are divided by w and h to give fractions from 0 to 1 for
                // `commitApps`. Clearing `dragPx` then makes the button follow `tabs` again.
                detectDragGestures(
                    onDragEnd = {
                        val p = posState.value
                        tabs.commitApps(p.x / w, p.y / h)
                        dragPx = null
                    }
                ) { change, amount ->
                    change.consume()
                    // Adds the drag delta to the latest position, then clamps it to 0..w and 0..h
                    // so the button cannot leave the area.
                    val p = posState.value + amount
                    dragPx = Offset(p.x.coerceIn(0f, w), p.y.coerceIn(0f, h))
                }
            }
        }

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
