/*
 * Pairs a financial year with its number series, with the JSON key financial_year read into
 * financialYear.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class NumberingDto(
    @SerializedName("financial_year") val financialYear: String,
    val series: List<NumberSeriesDto>
)
