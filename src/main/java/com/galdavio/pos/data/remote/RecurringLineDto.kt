package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Wire shape for a recurring scheme's template line. Money is plain decimals.
 */
data class RecurringLineDto(
    @SerializedName("ledger_id") val ledgerId: String,
    val debit: Double,
    val credit: Double,
    val ledger: String = "",
)
