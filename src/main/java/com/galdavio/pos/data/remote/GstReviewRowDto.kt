/*
 * Describes one GST review item row, holding its current tax_rate beside a suggested_rate plus
 * HSN, cess and price fields.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only id is non-null; any other field may be null.
 */
data class GstReviewRowDto(
    val id: String,
    val name: String? = null,
    @SerializedName("hsn_code") val hsnCode: String? = null,
    @SerializedName("tax_rate") val taxRate: Double? = null,
    @SerializedName("cess_rate") val cessRate: Double? = null,
    @SerializedName("cess_per_unit") val cessPerUnit: Double? = null,
    @SerializedName("suggested_rate") val suggestedRate: Double? = null,
    @SerializedName("is_tax_inclusive") val isTaxInclusive: Boolean? = null,
    @SerializedName("selling_price") val sellingPrice: Double? = null,
)
