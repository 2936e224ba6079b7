/*
 * Renders one grid cell for a desk card. It takes its state from the tabs' link entry for the
 * card's id and resolves the title string once. It hands both to a window card whose actions show
 * or close the desk.
 */
package com.obleria.npf

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/** One card of the desk grid: the desk card at the given index of the list. */
class DeskCellContent(
    private val items: List<DeskCard>,
    private val tabs: Tabs,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val card = items[index]
        val state = Windows.desk(tabs.links[card.id])
        val title = tabs.str(card.title)
        // The title fills both the title and the kind slot. The card is highlighted only while no
        // tab is current and this exact object is the desk ahead.
        WindowCard(
            tabs, title, card.peer, title, true,
            card.snapshot, tabs.current == null && card === tabs.deskAhead,
            state, stateText(tabs, state, null), null,
            { tabs.showDesk(card) },
            { tabs.closeDesk(card) },
        )
    }
}
