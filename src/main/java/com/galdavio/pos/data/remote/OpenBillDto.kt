package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** One unpaid invoice with its outstanding amount. */
data class OpenBillDto(
    @SerializedName("bill_id") val billId: String,
    val number: String,
    val date: String,
    val amount: Double,
    val outstanding: Double,
    @SerializedName("age_days") val ageDays: Int,
    @SerializedName("due_date") val dueDate: String? = null,
    @SerializedName("overdue_days") val overdueDays: Int = 0,
)
