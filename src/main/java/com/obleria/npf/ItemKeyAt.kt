/*
 * Turns a per-tab key function into an index-based one by reading the tab from the list.
 */
package com.obleria.npf

/** The grid key of the tab at a given index. */
class ItemKeyAt(
    private val key: (Tab) -> Any,
    private val items: List<Tab>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
