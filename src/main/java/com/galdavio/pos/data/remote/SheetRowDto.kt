package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** One data row — all cells, plus the product mapped to it. */
data class SheetRowDto(
    val cells: List<String> = emptyList(),
    val text: String = "",
    @SerializedName("product_id") val productId: String? = null,
    val name: String? = null,
    val quantity: Double? = null,
    val rate: Double? = null,
    val discount: Double? = null,
    val gst: Double? = null,
    val batch: String = "",
    val expiry: String = "",
    val mrp: Double? = null,
)
