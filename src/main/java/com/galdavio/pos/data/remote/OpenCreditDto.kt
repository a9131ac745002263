package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** One open credit / payment-in-advance for a name. */
data class OpenCreditDto(
    @SerializedName("source_type") val sourceType: String,
    @SerializedName("source_id") val sourceId: String? = null,
    val number: String? = null,
    val date: String? = null,
    val amount: Double = 0.0,
    val unapplied: Double = 0.0,
)
