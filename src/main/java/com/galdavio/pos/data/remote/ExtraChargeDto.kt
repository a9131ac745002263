package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only ledger_id is required; every field has a Kotlin default so that
 * reflective parsing builds through the no-arg constructor and keeps them.
 */
data class ExtraChargeDto(
    @SerializedName("ledger_id") val ledgerId: String = "",
    val name: String = "",
    val amount: Double = 0.0,
)
