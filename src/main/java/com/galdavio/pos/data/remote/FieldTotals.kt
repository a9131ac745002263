/*
 * Holds one day's summary counts and amounts, read from JSON by Gson.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every value is nullable, so a key missing from the response stays null instead of becoming zero.
 */
data class FieldTotals(
    @SerializedName("orders_today") val ordersToday: Int? = null,
    @SerializedName("cash_held") val cashHeld: Double? = null,
    @SerializedName("collected_today") val collectedToday: Double? = null,
    @SerializedName("visits_today") val visitsToday: Int? = null,
    val stops: Int? = null,
    @SerializedName("stops_done") val stopsDone: Int? = null,
)
