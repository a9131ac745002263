package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

// Value return line; amount is a decimal string.
data class SalesReturnValueItem(
    @SerializedName("invoice_item_id")
    val invoiceItemId: String,
    val amount: String,
)
