package com.galdavio.pos.data.remote

/**
 * One product row of a registration payload.
 */
data class RegisterProductDto(
    val id: String,
    val name: String,
    val uom: String? = null,
    val sku: String? = null,
    val barcode: String? = null,
)
