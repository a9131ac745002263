/*
 * Aging data: kind, nullable as_of, a list of AgingRowDto rows and AgingTotalsDto totals.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class AgingDto(
    val kind: String,
    @SerializedName("as_of") val asOf: String?,
    val rows: List<AgingRowDto>,
    val totals: AgingTotalsDto
)
