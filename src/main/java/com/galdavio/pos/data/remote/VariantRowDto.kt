package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * One variant row of a parent product.
 */
data class VariantRowDto(
    val id: String,
    val name: String,
    @SerializedName("variant_label") val variantLabel: String = "",
    @SerializedName("retail_selling_price") val retailSellingPrice: Double = 0.0,
    @SerializedName("retail_mrp") val retailMrp: Double = 0.0,
    val barcode: String? = null,
    val sku: String? = null,
    @SerializedName("current_stock") val currentStock: Double = 0.0,
    @SerializedName("is_active") val isActive: Boolean = true,
)
