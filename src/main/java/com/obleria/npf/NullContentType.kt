/*
 * Ignores the item it is given and always returns null as its content type.
 */
package com.obleria.npf

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
