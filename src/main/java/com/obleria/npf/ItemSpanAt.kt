/*
 * Turns a per-tab span function into an index-based one for a lazy grid, reading the tab at that
 * index and passing the span scope through unchanged.
 */
package com.obleria.npf

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, Tab) -> GridItemSpan,
    private val items: List<Tab>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside the list throws rather than yielding a span.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
