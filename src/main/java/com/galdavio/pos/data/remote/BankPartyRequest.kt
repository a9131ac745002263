package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** Request body {party_id, bill_amounts, client_uuid}. */
data class BankPartyRequest(
    @SerializedName("party_id") val partyId: String,
    @SerializedName("bill_amounts") val billAmounts: Map<String, String>? = null,
    @SerializedName("client_uuid") val clientUuid: String? = null,
)
