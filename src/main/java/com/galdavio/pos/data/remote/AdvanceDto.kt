/*
 * Advance entry identified by source_type and source_id; amount, used and left arrive as nullable
 * Strings, not numbers.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class AdvanceDto(
    @SerializedName("source_type") val sourceType: String,
    @SerializedName("source_id") val sourceId: String,
    val date: String? = null,
    val number: String? = null,
    val amount: String? = null,
    val used: String? = null,
    val left: String? = null
)
