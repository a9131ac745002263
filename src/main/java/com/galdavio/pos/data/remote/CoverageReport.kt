/*
 * Branch stock-coverage report from JSON: totals, per-class entries and counted windows keyed by
 * string, plus uncounted items.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so missing JSON keys become zeros or empty values.
 */
data class CoverageReport(
    val branch: String = "",
    @SerializedName("items_in_stock") val itemsInStock: Int = 0,
    @SerializedName("stock_value") val stockValue: String = "0",
    val classes: Map<String, CoverageClass> = emptyMap(),
    val counted: Map<String, CoverageWindow> = emptyMap(),
    @SerializedName("never_counted") val neverCounted: List<NeverCounted> = emptyList(),
    @SerializedName("never_counted_total") val neverCountedTotal: Int = 0
)
