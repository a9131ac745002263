package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** CMP-08 figures. */
data class Cmp08(
    val category: String = "TRADER",
    val rate: Double = 1.0,
    val turnover: Double = 0.0,
    @SerializedName("exempt_turnover")
    val exemptTurnover: Double = 0.0,
    val cgst: Double = 0.0,
    val sgst: Double = 0.0,
    @SerializedName("total_tax")
    val totalTax: Double = 0.0,
    val note: String = ""
)
