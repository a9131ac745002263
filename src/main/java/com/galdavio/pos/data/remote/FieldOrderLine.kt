package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * One sales-order line. Any field may be missing from the payload, so quantities and amounts need
 * defaults before arithmetic.
 */
data class FieldOrderLine(
    val id: String? = null,
    val product: String? = null,
    @SerializedName("product_name") val productName: String? = null,
    @SerializedName("unit_name") val unitName: String? = null,
    val quantity: Double? = null,
    val rate: Double? = null,
    /** Discount amount for this line. Nullable. */
    @SerializedName("discount_amount") val discountAmount: Double? = null,
    /** How much of this line has already been invoiced. */
    @SerializedName("invoiced_quantity") val invoicedQuantity: Double? = null,
)
