package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

// ─── Request models ───────────────────────────────────────────────────────────

data class OpeningBalanceRequest(
    val amount: String,
    @SerializedName("opening_type") val openingType: String,
)
