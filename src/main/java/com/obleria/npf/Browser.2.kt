/*
 * Builds parts of the browser UI that read page data through Tabs and Windows: the items of a
 * tab's dropdown menu, a page's connection state, its status text and its colour pair. Every menu
 * item clears the shared MutableState flag first and then calls one Tabs action, so the menu is
 * hidden before that action runs. pageState produces the Windows.State that stateText and
 * toneColors then turn into text and colours.
 */
package com.obleria.npf

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * Every menu item calls this with false before doing its own work.
 */
private fun setMenuOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

// Items of a tab's dropdown menu; each one closes the menu before acting.
@Composable
private fun ColumnScope.TabMenuItems(context: Context, tab: Tab, tabs: Tabs, state: MutableState<Boolean>) {
    // Keyed on context and tab, so a different tab yields a new lambda that copies that tab's url.
    val onCopy = remember(context, tab) {
        {
            setMenuOpen(state, false)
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
            setMenuOpen(state, false)
            tabs.share(tab.url)
        }
    }
    DropdownMenuItem(
        text = { Text(tabs.str(R.string.share)) },
        onClick = onShare
    )

    val onOpenOutside = remember(tabs, tab) {
        {
            setMenuOpen(state, false)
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
                setMenuOpen(state, false)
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
            setMenuOpen(state, false)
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
internal fun stateText(tabs: Tabs, s: Windows.State, s1: String?): String {
    return when (s) {
        // For example, FAILED with s1 null formats st_failed with the short_broken text.
        Windows.State.FAILED -> tabs.str(R.string.st_failed, s1 ?: tabs.str(R.string.short_broken))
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
private fun toneColors(state: Windows.State): Pair<Color, Color> {
    val dark = isDark()
    // The else branch covers CONNECTING, IDLE, RECONNECTING and NONE; only its first colour
    // depends on the theme.
    return when (state) {
        Windows.State.AWAY, Windows.State.FAILED -> Color(0xFFF59E0B) to
            Color(if (dark) 0xFFFBBF24 else 0xFFB45309)
        Windows.State.DIRECT, Windows.State.RELAYED, Windows.State.CONNECTED -> Color(
            0xFF10B981
        ) to Color(if (dark) 0xFF34D399 else 0xFF047857)
        else -> Color(if (dark) 0xFF475569 else 0xFFCBD5E1) to MaterialTheme.colorScheme.onSurfaceVariant
    }
}
