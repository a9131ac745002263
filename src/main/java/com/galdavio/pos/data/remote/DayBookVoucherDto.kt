/*
 * A daybook voucher whose JSON voucher_type key maps to voucherType; it carries a total and its
 * DayBookLineDto lines.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class DayBookVoucherDto(
    val id: String,
    val date: String,
    val number: String,
    @SerializedName("voucher_type") val voucherType: String,
    val narration: String = "",
    val total: Double,
    val lines: List<DayBookLineDto>,
)
