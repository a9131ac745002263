/*
 * Carries GST review data: item rows, a rate list and two text fields, each defaulting to null.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class GstReviewDto(
    val rows: List<GstReviewRowDto>? = null,
    val rates: List<Double>? = null,
    val since: String? = null,
    @SerializedName("cess_ended") val cessEnded: String? = null,
)
