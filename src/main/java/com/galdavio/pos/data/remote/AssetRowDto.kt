/*
 * Holds one asset's line in the server's yearly register as Gson reads it. SerializedName maps
 * snake_case JSON keys such as purchase_date and to_post onto these names.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * saleAmount is nullable with a null default, so a row with no sale figure keeps null rather than
 * zero.
 */
data class AssetRowDto(
    val id: String,
    val name: String,
    val category: String = "",
    @SerializedName("purchase_date") val purchaseDate: String,
    val cost: Double,
    val method: String,
    val rate: Double,
    val status: String,
    @SerializedName("sale_amount") val saleAmount: Double? = null,
    val opening: Double,
    val additions: Double,
    val depreciation: Double,
    val disposals: Double,
    val closing: Double,
    @SerializedName("to_post") val toPost: Double,
)
