package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * One product in the reorder report. Quantities are numeric, while rates
 * stay as (possibly null) strings.
 */
data class ReorderRowDto(
    @SerializedName("product_id")     val productId: String,
    val name: String,
    val uom: String = "",
    val have: Double = 0.0,
    val level: Double = 0.0,
    val quantity: Double = 0.0,
    val daily: Double = 0.0,
    @SerializedName("days_left")      val daysLeft: Double? = null,
    val reason: String = "",
    @SerializedName("vendor_id")      val vendorId: String? = null,
    val vendor: String = "",
    @SerializedName("last_rate")      val lastRate: String? = null,
    @SerializedName("cheapest_vendor_id") val cheapestVendorId: String? = null,
    @SerializedName("cheapest_vendor")    val cheapestVendor: String? = null,
    @SerializedName("cheapest_rate")      val cheapestRate: String? = null
)
