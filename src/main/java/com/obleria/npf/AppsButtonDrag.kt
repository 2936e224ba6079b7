/*
 * Turns a drag on the apps button into a live, clamped position in drag, then hands the final
 * point to tabs as fractions of the room; drag returns to null on end or cancel.
 */
package com.obleria.npf

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class AppsButtonDrag(
    private val drag: MutableState<Offset?>,
    private val tabs: Tabs,
    private val roomW: Float,
    private val roomH: Float,
    private val atNow: State<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDrag = { change: PointerInputChange, amount ->
                change.consume()
                drag.value = (atNow.value + amount).let {
                    // Clamps each axis to the room, so x of 500 with roomW 400 becomes 400 and the
                    // fractions given on end stay within 0..1.
                    Offset(it.x.coerceIn(0f, roomW), it.y.coerceIn(0f, roomH))
                }
            },
            onDragEnd = {
                drag.value?.let { tabs.moveAppsButton(it.x / roomW, it.y / roomH) }
                drag.value = null
            },
            onDragCancel = { drag.value = null },
        )
    }
}
