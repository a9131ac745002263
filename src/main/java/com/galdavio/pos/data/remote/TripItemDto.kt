/*
 * Gson-mapped row for one trip item: its quantity in its unit, the number of bills carrying it,
 * the amount picked, and the same quantity in a base unit.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class TripItemDto(
    @SerializedName("key") val key: String,
    @SerializedName("item") val item: String,
    @SerializedName("unit") val unit: String,
    @SerializedName("quantity") val quantity: Double,
    @SerializedName("bills") val bills: Int,
    @SerializedName("picked") val picked: Double = 0.0,
    @SerializedName("base_quantity") val baseQuantity: Double = 0.0,
    @SerializedName("base_unit") val baseUnit: String = "",
)
