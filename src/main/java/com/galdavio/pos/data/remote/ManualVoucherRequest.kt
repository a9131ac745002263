package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** Request body for a manual journal voucher. */
data class ManualVoucherRequest(
    @SerializedName("voucher_type") val voucherType: String,
    val date: String,
    val narration: String,
    val lines: List<ManualVoucherLine>,
    // Optional id of the approval this voucher belongs to.
    @SerializedName("approval_id") val approvalId: String? = null,
    // Optional cost-centre id this entry is charged to.
    @SerializedName("cost_centre") val costCentre: String? = null,
)
