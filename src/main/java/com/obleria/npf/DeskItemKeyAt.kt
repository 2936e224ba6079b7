/*
 * Turns a per-desk-card key function into an index-based one by reading the card from the list.
 */
package com.obleria.npf

/** The grid key of the desk card at a given index. */
class DeskItemKeyAt(
    private val key: (DeskCard) -> Any,
    private val items: List<DeskCard>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
