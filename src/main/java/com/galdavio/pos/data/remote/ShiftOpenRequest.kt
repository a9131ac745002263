/*
 * Request body for opening a shift at a counter id with a starting cash float.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class ShiftOpenRequest(
    @SerializedName("counter_id")
    val counterId: String,
    @SerializedName("opening_cash_float")
    val openingCashFloat: Double
)
