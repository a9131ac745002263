/*
 * One line item sent as JSON, carrying its own name, HSN code, unit, price, discount and tax
 * terms.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * productId may be null but productName is required; Kotlin defaults make uom PCS, tax rate zero
 * and isTaxInclusive true.
 */
data class RawItemInput(
    @SerializedName("product_id") val productId: String?,
    @SerializedName("product_name") val productName: String,
    @SerializedName("hsn_code") val hsnCode: String = "",
    @SerializedName("uom") val uom: String = "PCS",
    @SerializedName("quantity") val quantity: Double,
    @SerializedName("unit_price") val unitPrice: Double,
    @SerializedName("discount_amount") val discountAmount: Double = 0.0,
    @SerializedName("tax_rate") val taxRate: Double = 0.0,
    @SerializedName("is_tax_inclusive") val isTaxInclusive: Boolean = true,
    @SerializedName("approval_id") val approvalId: String? = null,
    @SerializedName("batch_id") val batchId: String? = null,
    @SerializedName("unit_id") val unitId: String? = null,
    @SerializedName("modifier_ids") val modifierIds: List<String> = emptyList(),
)
