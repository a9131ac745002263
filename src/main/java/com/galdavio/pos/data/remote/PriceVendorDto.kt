/*
 * Vendor reference nested in price records, with optional id and name.
 */
package com.galdavio.pos.data.remote

data class PriceVendorDto(
    val id: String? = null,
    val name: String? = null,
)
