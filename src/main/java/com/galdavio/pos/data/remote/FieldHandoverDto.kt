package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** A cash handover (expected vs. counted cash). */
data class FieldHandoverDto(
    val id: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    val salesman: String? = null,
    val branch: String? = null,
    val expected: Double? = null,
    val counted: Double? = null,
    val difference: Double? = null,
    @SerializedName("received_by") val receivedBy: String? = null,
    val notes: String? = null,
    @SerializedName("cash_held") val cashHeld: Double? = null,
)
