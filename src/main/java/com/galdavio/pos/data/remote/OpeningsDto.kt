package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** Opening balances as the backend returns them, figures as numbers. */
data class OpeningsDto(
    val cash: Double,
    val bank: Double,
    @SerializedName("bank_upi_id")
    val bankUpiId: String,
    val stock: Double,
    @SerializedName("stock_estimate")
    val stockEstimate: Double,
    val customers: List<OpeningPartyDto>,
    val suppliers: List<OpeningPartyDto>,
    val capital: Double,
    val locked: Boolean,
    // Assets/liabilities; empty when none are given.
    val accounts: List<OpeningAccountDto> = emptyList(),
)
