/*
 * One price record: optional vendor, date and rate, all nullable.
 */
package com.galdavio.pos.data.remote

data class PriceLastDto(
    val vendor: PriceVendorDto? = null,
    val date: String? = null,
    val rate: String? = null,
)
