/*
 * Body for settling a trip; the cash handed over is sent as a string.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class TripSettleRequest(
    @SerializedName("cash_handed_over") val cashHandedOver: String,
)
