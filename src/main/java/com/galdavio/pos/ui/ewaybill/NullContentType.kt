/*
 * Content-type function that ignores its argument and always returns null, so every item gets the
 * same type.
 */
package com.galdavio.pos.ui.ewaybill

object NullContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?,): Void? {
        return null
    }
}
