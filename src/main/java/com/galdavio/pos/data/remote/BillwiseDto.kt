/*
 * Gson-parsed bill-wise ledger response; absent total_due, bills or advances stay null.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class BillwiseDto(
    @SerializedName("total_due") val totalDue: String? = null,
    val bills: List<BillwiseRowDto>? = null,
    val advances: List<AdvanceDto>? = null,
)
