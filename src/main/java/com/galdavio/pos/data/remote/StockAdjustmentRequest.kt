/*
 * Request body for a stock adjustment carrying an adjustment type and quantity delta; branchId may
 * be null, and notes default to empty.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class StockAdjustmentRequest(
    @SerializedName("branch_id") val branchId: String? = null,
    @SerializedName("adjustment_type") val adjustmentType: String,
    @SerializedName("quantity_delta") val quantityDelta: Double,
    val notes: String = ""
)
