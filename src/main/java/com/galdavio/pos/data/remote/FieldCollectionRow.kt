package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** One receipt collected in the field. */
data class FieldCollectionRow(
    val id: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    val party: String? = null,
    val amount: Double? = null,
    val mode: String? = null,
    @SerializedName("receipt_number") val receiptNumber: String? = null,
    val salesman: String? = null,
)
