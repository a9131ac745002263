package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** Unit for a product (e.g. BOX). */
data class ProductUnitDto(
    val id: String? = null,
    @SerializedName("product") val productId: String,
    val name: String,
    val uqc: String = "BOX",
    /** Conversion factor, as a string. */
    val factor: String,
    val barcode: String = "",
    @SerializedName("selling_price") val sellingPrice: String = "0",
    @SerializedName("wholesale_price") val wholesalePrice: String = "0",
    @SerializedName("is_default_purchase") val isDefaultPurchase: Boolean = false,
)
