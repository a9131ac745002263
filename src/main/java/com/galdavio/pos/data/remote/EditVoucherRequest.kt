/*
 * Voucher edit data with snake_case JSON keys; reason is required, while approvalId and costCentre
 * default to null.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class EditVoucherRequest(
    @SerializedName("voucher_type") val voucherType: String,
    val date: String,
    val narration: String,
    val lines: List<ManualVoucherLine>,
    val reason: String,
    @SerializedName("approval_id") val approvalId: String? = null,
    @SerializedName("cost_centre") val costCentre: String? = null,
)
