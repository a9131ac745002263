/*
 * Describes a price list with its active flag, notes, and counts of items and customers.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class PriceListDto(
    val id: String? = null,
    val name: String,
    @SerializedName("is_active") val isActive: Boolean = true,
    val notes: String = "",
    @SerializedName("item_count") val itemCount: Int = 0,
    @SerializedName("customer_count") val customerCount: Int = 0,
)
