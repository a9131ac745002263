package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** One line of a note detail: quantity plus its GST split (amounts as strings). */
data class NoteLineDto(
    @SerializedName("invoice_item_id") val invoiceItemId: String? = null,
    val name: String? = null,
    @SerializedName("hsn_code") val hsnCode: String? = null,
    val quantity: String? = null,
    @SerializedName("taxable_value") val taxableValue: String? = null,
    val cgst: String? = null,
    val sgst: String? = null,
    val igst: String? = null,
    val cess: String? = null,
    val total: String? = null,
)
