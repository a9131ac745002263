/*
 * Carries one document numbering series parsed by Gson, with snake_case keys such as doc_type and
 * year_style mapped to camelCase properties.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * branch and branchName are the only nullable fields; counters are Ints.
 */
data class NumberSeriesDto(
    val kind: String,
    @SerializedName("doc_type") val docType: String,
    val label: String,
    val group: String,
    val branch: String? = null,
    @SerializedName("branch_name") val branchName: String? = null,
    val custom: Boolean = false,
    val prefix: String,
    val separator: String,
    @SerializedName("year_style") val yearStyle: String,
    val digits: Int,
    @SerializedName("last_number") val lastNumber: Int = 0,
    @SerializedName("next_number") val nextNumber: Int = 1,
    val next: String = "",
    @SerializedName("max_length") val maxLength: Int = 16
)
