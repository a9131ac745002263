/*
 * Carries the values of an item form as one immutable record, where only name must be given and
 * every other field falls back to a default such as PCS units, tax-inclusive pricing, online
 * display, tracked inventory or zero amounts.
 */
package com.galdavio.pos.data.remote

/**
 * As a data class, its generated equals and hashCode compare photo by array reference, not by the
 * bytes inside it.
 */
data class ItemFormData(
    val name: String,
    val barcode: String = "",
    val sku: String = "",
    val hsnCode: String = "",
    val uom: String = "PCS",
    val sellingPrice: Double = 0.0,
    val mrp: Double = 0.0,
    val costPrice: Double = 0.0,
    val wholesaleRate: Double = 0.0,
    val openingStock: Double = 0.0,
    val taxRate: Double = 0.0,
    val isTaxInclusive: Boolean = true,
    val categoryId: String? = null,
    val newCategoryName: String? = null,
    val reorderLevel: Double = 0.0,
    val reorderQty: Double = 0.0,
    val photo: ByteArray? = null,
    val removePhoto: Boolean = false,
    val pluCode: String = "",
    val salt: String = "",
    val manufacturer: String = "",
    val schedule: String = "",
    val customFields: Map<String, String> = emptyMap(),
    val packs: List<PackDraft> = emptyList(),
    val showOnline: Boolean = true,
    val trackInventory: Boolean = true,
    // GST cess: ad valorem rate and a per-unit amount.
    val cessRate: Double = 0.0,
    val cessPerUnit: Double = 0.0,
)
