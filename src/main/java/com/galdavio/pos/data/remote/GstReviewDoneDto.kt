/*
 * Holds one entry of a review result's updated list; Gson reads sellingPrice from the JSON key
 * selling_price.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class GstReviewDoneDto(
    val id: String,
    val name: String? = null,
    val from: Double? = null,
    val to: Double? = null,
    @SerializedName("selling_price") val sellingPrice: Double? = null,
)
