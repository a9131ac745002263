package com.galdavio.pos.ui.backoffice

/** Resolves the content type of the item at a lazy list index. */
class RegisterBodyItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The content type may be null, and an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
