/*
 * Summarises an import run as counts, per-row errors and sample strings.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class ImportReport(
    val mode: String? = null,
    val rows: Int = 0,
    val valid: Int = 0,
    val created: Int = 0,
    val skipped: Int = 0,
    @SerializedName("opening_stock_entries") val openingStockEntries: Int = 0,
    val errors: List<ImportError> = emptyList(),
    val sample: List<String> = emptyList(),
)
