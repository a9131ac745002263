package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** One debit/credit line of a voucher. */
data class VoucherLineDetailDto(
    @SerializedName("ledger_id") val ledgerId: String,
    val ledger: String? = null,
    val debit: Double? = null,
    val credit: Double? = null,
)
