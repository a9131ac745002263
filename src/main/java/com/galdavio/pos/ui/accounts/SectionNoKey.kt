/*
 * Key function that maps every input, null included, to null.
 */
package com.galdavio.pos.ui.accounts

private object SectionNoKey : (Any?) -> Any? {
    override fun invoke(input: Any?) = null
}
