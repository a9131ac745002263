/*
 * Names one invoice item being returned, with an optional quantity and amount.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Quantity and amount default to null, so callers may omit either.
 */
data class PurchaseReturnLine(
    @SerializedName("invoice_item_id") val invoiceItemId: String,
    val quantity: String? = null,
    val amount: String? = null,
)
