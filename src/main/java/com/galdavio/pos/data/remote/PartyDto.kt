/*
 * Holds one party record as JSON, with Gson mapping snake_case keys such as party_type onto these
 * properties.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only id and name are required; partyType defaults to "CUSTOMER" when built in Kotlin.
 */
data class PartyDto(
    val id: String,
    val name: String,
    @SerializedName("party_type") val partyType: String = "CUSTOMER",
    val phone: String = "",
    val gstin: String? = null,
    @SerializedName("state_code") val stateCode: String = "",
    @SerializedName("credit_limit") val creditLimit: Double = 0.0,
    @SerializedName("credit_days") val creditDays: Int? = null,
    @SerializedName("current_balance") val currentBalance: Double = 0.0
)
