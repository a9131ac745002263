package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

// ── Party (customer / supplier) ──────────────────────────────────────────────

data class PartyCacheItemDto(
    val id: String,
    val name: String,
    @SerializedName("party_type")  val partyType: String,
    val phone: String?,
    val gstin: String?,
    @SerializedName("state_code")  val stateCode: String?,
    @SerializedName("credit_limit")    val creditLimit: Double,
    @SerializedName("current_balance") val currentBalance: Double,
    @SerializedName("price_list")       val priceList: String? = null,
    @SerializedName("discount_percent") val discountPercent: Double = 0.0,
    @SerializedName("customer_type")    val customerType: String? = null,
)
