/*
 * Turns a list index into a key by applying the key function to that item.
 */
package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.data.remote.ConversionDto

internal class RepackItemKeyProvider(
    private val key: (ConversionDto) -> Any,
    private val items: List<ConversionDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
