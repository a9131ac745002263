package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** Request body {voucher_line_id}. */
data class BankMatchRequest(
    @SerializedName("voucher_line_id") val voucherLineId: String,
)
