/*
 * A key function that ignores its argument and always returns null.
 */
package com.galdavio.pos.ui.deliveries

object BillPickerDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
