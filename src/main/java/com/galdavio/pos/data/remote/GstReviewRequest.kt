/*
 * Forms a review request body: the changes to apply, plus the required adjust_prices flag.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class GstReviewRequest(
    val changes: List<GstChangeDto>,
    @SerializedName("adjust_prices") val adjustPrices: Boolean,
)
