package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** Request body for creating a party. */
data class CreatePartyRequest(
    val name: String,
    @SerializedName("party_type") val partyType: String = "CUSTOMER",
    val phone: String = "",
    val gstin: String? = null,
    @SerializedName("state_code") val stateCode: String = "",
    @SerializedName("credit_limit") val creditLimit: Double = 0.0,
)
