/*
 * One open desk as the carousel shows it: its action and peer, the name its window reported and
 * the last snapshot it left.
 */
package com.obleria.npf

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap

class DeskCard(val action: String, val id: String, private val tabs: Tabs) {
    val key = Desk.key(action, id)
    var name by mutableStateOf("")
    var snapshot by mutableStateOf<ImageBitmap?>(null)

    /** The action's string id. */
    val title: Int get() = when (action) {
        "files" -> R.string.desk_files
        "terminal" -> R.string.desk_terminal
        else -> R.string.desk_desktop
    }

    /** The peer's shown name, else its id. */
    val peer: String get() = tabs.names[id] ?: id
}
