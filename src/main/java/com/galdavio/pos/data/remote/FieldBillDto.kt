package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** One outstanding bill. */
data class FieldBillDto(
    @SerializedName("bill_id") val billId: String? = null,
    val number: String? = null,
    val date: String? = null,
    val total: Double? = null,
    val outstanding: Double? = null,
    @SerializedName("overdue_days") val overdueDays: Int? = null,
)
