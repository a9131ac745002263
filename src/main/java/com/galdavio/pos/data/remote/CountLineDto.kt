package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** Wire shape for one stock-take line. */
data class CountLineDto(
    val id: String,
    @SerializedName("product_id") val productId: String,
    val name: String = "",
    val barcode: String = "",
    val uom: String = "",
    val category: String = "",
    val reasons: List<String> = emptyList(),
    val why: List<String> = emptyList(),
    val counted: String? = null,
    @SerializedName("counted_by") val countedBy: String? = null,
    @SerializedName("needs_recount") val needsRecount: Boolean = false,
    val recounted: String? = null,
    @SerializedName("recounted_by") val recountedBy: String? = null,
    val note: String = "",
    val expected: String? = null,
    val variance: String? = null,
    @SerializedName("variance_value") val varianceValue: String? = null,
    @SerializedName("same_person_recount") val samePersonRecount: Boolean = false
)
