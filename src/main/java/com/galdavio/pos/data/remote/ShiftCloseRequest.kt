/*
 * Request body for closing a shift, sending the counted drawer cash under the JSON key
 * actual_cash_counted.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class ShiftCloseRequest(
    @SerializedName("actual_cash_counted")
    val actualCashCounted: Double,
    val notes: String = "",
    @SerializedName("charge_to_cashier")
    val chargeToCashier: Boolean? = null
)
