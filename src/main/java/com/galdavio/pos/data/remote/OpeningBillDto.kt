package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

// ─── Response models ──────────────────────────────────────────────────────────

data class OpeningBillDto(
    val id: String,
    @SerializedName("reference_key") val referenceKey: String,
    val number: String,
    val date: String,
    @SerializedName("due_date") val dueDate: String = "",
    val amount: Double,
)
