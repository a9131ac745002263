/*
 * Holds the settlement entries read from the JSON keys UPI and CARD.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class SettlementsDto(
    @SerializedName("UPI") val upi: SettlementWaitingDto? = null,
    @SerializedName("CARD") val card: SettlementWaitingDto? = null,
)
