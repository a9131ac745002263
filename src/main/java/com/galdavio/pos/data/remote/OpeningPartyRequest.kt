/*
 * Outgoing form of a party's opening balance: amount is a String, and bills defaults to null
 * rather than empty.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class OpeningPartyRequest(
    @SerializedName("party_id") val partyId: String?,
    val name: String,
    val phone: String,
    val amount: String,
    val bills: List<OpeningBillRequest>? = null,
)
