/*
 * Ignores the item it is given and always returns null as its key.
 */
package com.obleria.npf

object NullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
