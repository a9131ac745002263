package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** Full voucher detail, including its debit/credit `lines`. */
data class VoucherDetailDto(
    val id: String,
    val number: String,
    @SerializedName("voucher_type") val voucherType: String,
    val date: String,
    val narration: String? = null,
    val total: Double? = null,
    @SerializedName("source_type") val sourceType: String? = null,
    @SerializedName("reversal_of") val reversalOf: String? = null,
    @SerializedName("is_reversed") val isReversed: Boolean? = null,
    val replaces: String? = null,
    @SerializedName("replaced_by") val replacedBy: String? = null,
    val editable: Boolean? = null,
    // The cost centre the voucher is charged to.
    @SerializedName("cost_centre_id") val costCentreId: String? = null,
    @SerializedName("cost_centre") val costCentre: String? = null,
    val lines: List<VoucherLineDetailDto>? = null,
)
