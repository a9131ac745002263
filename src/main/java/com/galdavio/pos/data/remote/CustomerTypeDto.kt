/*
 * Gson maps a customer type record here, renaming snake_case JSON keys to camelCase properties
 * through SerializedName.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * The discount percent is kept as text, while credit days and customer count are nullable
 * integers.
 */
data class CustomerTypeDto(
    val id: String? = null,
    val name: String,
    @SerializedName("price_list") val priceList: String? = null,
    @SerializedName("price_list_name") val priceListName: String? = null,
    @SerializedName("discount_percent") val discountPercent: String = "0",
    @SerializedName("credit_days") val creditDays: Int? = null,
    @SerializedName("is_active") val isActive: Boolean = true,
    @SerializedName("customer_count") val customerCount: Int? = null,
)
