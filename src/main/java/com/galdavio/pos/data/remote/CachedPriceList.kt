/*
 * Names a price list and carries its entries as a list of CachedPriceItem rows.
 */
package com.galdavio.pos.data.remote

data class CachedPriceList(
    val id: String,
    val name: String,
    val items: List<CachedPriceItem>,
)
