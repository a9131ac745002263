/*
 * Holds the reply to a stock adjustment: the product id, its new stock level and a ledger id.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class StockAdjustmentResponse(
    @SerializedName("product_id") val productId: String,
    @SerializedName("new_stock") val newStock: Double,
    @SerializedName("ledger_id") val ledgerId: String
)
