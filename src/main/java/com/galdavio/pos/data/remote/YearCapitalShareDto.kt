package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** One ledger's capital share at year close. */
data class YearCapitalShareDto(
    @SerializedName("ledger_id") val ledgerId: String,
    val ledger: String,
    val percent: Double,
    val amount: Double,
)
