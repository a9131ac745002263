/*
 * Holds one party's opening amount and bills as mapped by Gson from JSON; party_id may be null.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class OpeningPartyDto(
    @SerializedName("party_id") val partyId: String?,
    val name: String,
    val phone: String = "",
    val amount: Double,
    val bills: List<OpeningBillDto> = emptyList(),
)
