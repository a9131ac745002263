/*
 * Carries trip totals read from JSON through Gson, whose SerializedName keys map snake_case fields
 * such as to_collect onto camelCase properties.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class TripTotalsDto(
    val bills: Int = 0,
    val amount: Double = 0.0,
    @SerializedName("to_collect") val toCollect: Double = 0.0,
    @SerializedName("items_picked") val itemsPicked: Int = 0,
    val items: Int = 0,
    @SerializedName("stops_recorded") val stopsRecorded: Int = 0,
)
