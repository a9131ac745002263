/*
 * Describes a named pack with a factor; barcode and selling price default when omitted.
 */
package com.galdavio.pos.data.remote

data class PackDraft(
    val name: String,
    val factor: Double,
    val barcode: String = "",
    val sellingPrice: Double = 0.0,
)
