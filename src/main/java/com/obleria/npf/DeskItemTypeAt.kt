/*
 * Turns a per-desk-card content-type function into an index-based one, whose result may be null.
 */
package com.obleria.npf

class DeskItemTypeAt(
    private val contentType: (DeskCard) -> Any?,
    private val items: List<DeskCard>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
