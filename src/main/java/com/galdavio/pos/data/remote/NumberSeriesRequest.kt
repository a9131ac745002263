/*
 * Describes one document numbering series for Gson, with JSON keys in snake_case mapped onto the
 * Kotlin properties.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Branch and nextNumber default to null, so callers may leave them out.
 */
data class NumberSeriesRequest(
    val kind: String,
    @SerializedName("doc_type") val docType: String,
    val branch: String? = null,
    val prefix: String,
    val separator: String,
    @SerializedName("year_style") val yearStyle: String,
    val digits: Int,
    @SerializedName("next_number") val nextNumber: String? = null
)
