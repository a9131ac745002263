package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** A recurring voucher template with its ledger lines. */
data class RecurringDto(
    val id: String,
    val name: String,
    @SerializedName("voucher_type") val voucherType: String,
    val narration: String = "",
    val frequency: String,
    val day: Int,
    @SerializedName("next_date") val nextDate: String,
    @SerializedName("end_date") val endDate: String? = null,
    @SerializedName("is_active") val isActive: Boolean,
    @SerializedName("last_posted") val lastPosted: String? = null,
    @SerializedName("cost_centre_id") val costCentreId: String? = null,
    @SerializedName("cost_centre") val costCentre: String = "",
    val amount: Double,
    val overdue: Boolean = false,
    val lines: List<RecurringLineDto>
)
