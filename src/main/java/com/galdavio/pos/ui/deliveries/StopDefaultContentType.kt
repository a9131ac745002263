/*
 * Content-type function that returns null for every item it is given.
 */
package com.galdavio.pos.ui.deliveries

object StopDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
