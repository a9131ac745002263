package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** One voucher that hit the bank — a line in the cash/bank book. */
data class BankBookLineDto(
    val id: String,
    @SerializedName("voucher_id") val voucherId: String,
    val number: String,
    @SerializedName("voucher_type") val voucherType: String,
    val date: String,
    val narration: String,
    val amount: Double,
)
