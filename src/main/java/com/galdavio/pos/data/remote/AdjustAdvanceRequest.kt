/*
 * Request body with source_id plus bill_amounts, a String-to-String map, sent as snake_case JSON.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class AdjustAdvanceRequest(
    @SerializedName("source_id") val sourceId: String,
    @SerializedName("bill_amounts") val billAmounts: Map<String, String>
)
