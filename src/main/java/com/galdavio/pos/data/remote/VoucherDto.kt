/*
 * Holds a voucher's summary fields, requiring `total`, but without the debit/credit lines the
 * detail form carries.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class VoucherDto(
    val id: String,
    val number: String,
    @SerializedName("voucher_type") val voucherType: String,
    val date: String,
    val narration: String = "",
    val total: Double,
)
