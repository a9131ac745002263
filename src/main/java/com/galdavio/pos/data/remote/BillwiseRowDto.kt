package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** A row of the bill-wise ledger view. */
data class BillwiseRowDto(
    @SerializedName("bill_id") val billId: String,
    val number: String? = null,
    val date: String? = null,
    @SerializedName("overdue_days") val overdueDays: Int? = null,
    val total: String? = null,
    val due: String? = null,
    val settled: Boolean? = null,
    @SerializedName("paid_with_bill") val paidWithBill: String? = null,
    val settlements: List<SettlementDto>? = null,
)
