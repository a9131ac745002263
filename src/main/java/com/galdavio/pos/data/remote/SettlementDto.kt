package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * One settlement line: its kind, source document id, date, reference number and amount.
 */
data class SettlementDto(
    val kind: String? = null,
    @SerializedName("source_id") val sourceId: String? = null,
    val date: String? = null,
    val number: String? = null,
    val amount: String? = null,
)
