package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * GST breakdown of a purchase. Every field has a default, so a response
 * that leaves some of them out still parses.
 */
data class PurchaseQuoteDto(
    val lines: List<QuoteLineDto> = emptyList(),
    @SerializedName("hsn_summary") val hsnSummary: PurchaseHsnReport? = null,
    @SerializedName("registered_supplier") val registeredSupplier: Boolean = false,
    val subtotal: Double = 0.0,
    val freight: Double = 0.0,
    val cgst: Double = 0.0,
    val sgst: Double = 0.0,
    val igst: Double = 0.0,
    val cess: Double = 0.0,
    @SerializedName("round_off") val roundOff: Double = 0.0,
    @SerializedName("grand_total") val grandTotal: Double = 0.0,
    val tds: TdsPreviewDto? = null,
    @SerializedName("reverse_charge") val reverseCharge: Boolean = false,
)
