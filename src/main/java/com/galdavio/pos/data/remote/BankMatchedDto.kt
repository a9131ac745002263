package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** What a statement line is matched to. */
data class BankMatchedDto(
    @SerializedName("voucher_id") val voucherId: String,
    val number: String,
    @SerializedName("voucher_type") val voucherType: String,
    val date: String,
)
