/*
 * Carries one party's aging-report row from JSON, splitting its amounts into day-range buckets
 * beside an on-account figure.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * SerializedName maps JSON keys like 0_30 onto valid Kotlin property names.
 */
data class AgingRowDto(
    @SerializedName("party_id")    val partyId: String,
    @SerializedName("ledger_id")   val ledgerId: String?,
    val name: String,
    val phone: String = "",
    @SerializedName("0_30")        val d0to30: Double,
    @SerializedName("31_60")       val d31to60: Double,
    @SerializedName("61_90")       val d61to90: Double,
    @SerializedName("over_90")     val over90: Double,
    @SerializedName("on_account")  val onAccount: Double,
    val total: Double,
    @SerializedName("oldest_days") val oldestDays: Int? = null
)
