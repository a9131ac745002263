package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** Stock valuation report. */
data class StockValuationDto(
    @SerializedName("as_of") val asOf: String? = null,
    val method: String? = null,
    val rows: List<StockValuationRowDto>? = null,
    val total: Double? = null,
    @SerializedName("negative_items") val negativeItems: Int? = null,
)
