/*
 * Top-level response for one period, gathering the summary, lines and the bills and notes listed
 * as not in 2B.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * `import` needs backticks because import is a Kotlin keyword; it and notesNotIn2b may be null.
 */
data class Gstr2bDto(
    val period: String,
    val imported: Boolean,
    val summary: Gstr2bSummaryDto,
    val lines: List<Gstr2bLineDto>,
    @SerializedName("not_in_2b") val notIn2b: List<Gstr2bBillDto>,
    @SerializedName("notes_not_in_2b") val notesNotIn2b: List<Gstr2bBillDto>? = null,
    val `import`: Gstr2bImportDto?,
)
