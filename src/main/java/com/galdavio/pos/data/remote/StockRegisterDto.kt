package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Product movement register — the data model the Stock Register screen binds to.
 */
data class StockRegisterDto(
    val product: RegisterProductDto,
    val from: String? = null,
    val to: String? = null,
    @SerializedName("branch_id") val branchId: String? = null,
    @SerializedName("opening_qty") val openingQty: Double = 0.0,
    @SerializedName("closing_qty") val closingQty: Double = 0.0,
    @SerializedName("total_in") val totalIn: Double = 0.0,
    @SerializedName("total_out") val totalOut: Double = 0.0,
    @SerializedName("current_stock") val currentStock: Double = 0.0,
    val branches: List<RegisterBranchDto>? = null,
    val rows: List<RegisterRowDto> = emptyList(),
)
