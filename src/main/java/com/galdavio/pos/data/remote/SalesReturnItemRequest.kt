/*
 * One goods-return line, pairing an invoice item id (JSON key invoice_item_id) with the quantity
 * being returned.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class SalesReturnItemRequest(
    @SerializedName("invoice_item_id")
    val invoiceItemId: String,
    val quantity: Double,
)
