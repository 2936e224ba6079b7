/*
 * Renders one grid cell for an open tab. It looks up the tab's page state from the tabs object and
 * derives the status text from that state. It passes both, with the tab's fields, to a window card
 * whose actions act back on the same tabs object.
 */
package com.obleria.npf

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/** One card of the open-tabs grid: the tab at the given index of the list. */
class TabCellContent(
    private val items: List<Tab>,
    private val tabs: Tabs,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val tab = items[index]
        // The state is read once, so the status text and the failure check agree.
        val state = pageState(tabs, tab)
        // Only the exact object held as current is marked selected. The failure line appears only
        // in the failed state, and a click wakes the tab's key before selecting it.
        WindowCard(
            tabs, tab.title, tab.device, tabs.str(R.string.kind_page), false,
            tab.snapshot, tab === tabs.current, state,
            stateText(tabs, state, tab.failureShort),
            if (state == Windows.State.FAILED) tab.failureLine else null,
            { tabs.core.wake(tab.key); tabs.select(tab) },
            { tabs.close(tab) },
        )
    }
}
