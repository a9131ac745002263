package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * One financial year. The closing fields are optional and default to null.
 */
data class FinancialYearDto(
    val label: String,
    val start: String,
    val end: String,
    val status: String,
    val ended: Boolean = false,
    @SerializedName("net_profit") val netProfit: Double? = null,
    @SerializedName("closed_at") val closedAt: String? = null,
    @SerializedName("closed_by") val closedBy: String? = null,
    @SerializedName("closing_voucher") val closingVoucher: String? = null,
)
