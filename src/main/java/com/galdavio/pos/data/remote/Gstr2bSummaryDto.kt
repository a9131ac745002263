/*
 * Gson-decoded summary of tax amounts, each read from a snake_case JSON key, plus a map of counts.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * counts has no SerializedName, so Gson reads it from the JSON key named counts.
 */
data class Gstr2bSummaryDto(
    @SerializedName("itc_as_per_2b") val itcAsPer2b: Double,
    @SerializedName("itc_in_books") val itcInBooks: Double,
    @SerializedName("matched_tax") val matchedTax: Double,
    @SerializedName("mismatch_tax") val mismatchTax: Double,
    @SerializedName("not_in_books_tax") val notInBooksTax: Double,
    @SerializedName("not_in_2b_tax") val notIn2bTax: Double,
    val counts: Map<String, Int>
)
