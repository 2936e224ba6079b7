/*
 * Turns a per-tab content-type function into an index-based one, whose result may be null.
 */
package com.obleria.npf

class ItemTypeAt(
    private val contentType: (Tab) -> Any?,
    private val items: List<Tab>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
