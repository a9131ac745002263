package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only ledger_id is required; name and amount have Kotlin defaults.
 */
data class ExtraChargeDto(
    @SerializedName("ledger_id") val ledgerId: String,
    val name: String = "",
    val amount: Double = 0.0,
)
