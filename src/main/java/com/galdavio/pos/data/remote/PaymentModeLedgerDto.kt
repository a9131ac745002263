package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * One row per (mode, direction): the selected ledger and the default ledger.
 */
data class PaymentModeLedgerDto(
    val mode: String,
    val label: String,
    val direction: String,
    @SerializedName("ledger_id") val ledgerId: String?,
    val ledger: String,
    @SerializedName("default_ledger_id") val defaultLedgerId: String,
    @SerializedName("default_ledger") val defaultLedger: String
)
