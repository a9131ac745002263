/*
 * Gson payload of outstanding bills plus a total_outstanding figure; any field may be null.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class FieldBillsDto(
    @SerializedName("total_outstanding") val totalOutstanding: Double? = null,
    val bills: List<FieldBillDto>? = null,
)
