/*
 * Turns a per-desk-card span function into an index-based one for a lazy grid, reading the card at
 * that index and passing the span scope through unchanged.
 */
package com.obleria.npf

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class DeskItemSpanAt(
    private val span: (LazyGridItemSpanScope, DeskCard) -> GridItemSpan,
    private val items: List<DeskCard>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside the list throws rather than yielding a span.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
