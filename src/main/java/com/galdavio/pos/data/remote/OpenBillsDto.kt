package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** Open (unpaid) invoices behind a name's balance. */
data class OpenBillsDto(
    @SerializedName("total_outstanding") val totalOutstanding: Double,
    val bills: List<OpenBillDto>,
    @SerializedName("credit_days") val creditDays: Int = 0,
    /** Unapplied advances; null when not sent. */
    @SerializedName("on_account") val onAccount: Double? = null,
    /** The open advances behind [onAccount]; null when not sent. */
    val credits: List<OpenCreditDto>? = null,
)
