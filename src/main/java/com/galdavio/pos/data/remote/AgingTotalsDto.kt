/*
 * Carries report-wide aging totals read from JSON, using the same bucket keys as each row.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every amount here is a non-null Double.
 */
data class AgingTotalsDto(
    @SerializedName("0_30")       val d0to30: Double,
    @SerializedName("31_60")      val d31to60: Double,
    @SerializedName("61_90")      val d61to90: Double,
    @SerializedName("over_90")    val over90: Double,
    @SerializedName("on_account") val onAccount: Double,
    val total: Double,
)
