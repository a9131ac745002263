/*
 * Shop open and close times, kept as unparsed strings, both optional.
 */
package com.galdavio.pos.data.remote

data class ShopHoursDto(
    val open: String? = null,
    val close: String? = null,
)
