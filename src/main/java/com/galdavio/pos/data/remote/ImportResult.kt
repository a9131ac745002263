/*
 * Summarises an import with created, updated and skipped counts, row errors and sample maps.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only hasAlreadyCount has a default; stockValue arrives as a string.
 */
data class ImportResult(
    val mode: String,
    val rows: Int,
    val created: Int,
    val updated: Int,
    val skipped: Int,
    val errors: List<ImportRowError>,
    val sample: List<Map<String, Any>>,
    @SerializedName("stock_value") val stockValue: String,
    @SerializedName("has_already_count") val hasAlreadyCount: Boolean = false,
)
