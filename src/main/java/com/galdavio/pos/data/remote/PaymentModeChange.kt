package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** One mode→ledger pick for a direction. */
data class PaymentModeChange(
    val mode: String,
    val direction: String,
    @SerializedName("ledger_id") val ledgerId: String?
)
