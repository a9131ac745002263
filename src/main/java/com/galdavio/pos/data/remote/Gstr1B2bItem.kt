/*
 * Holds one business-to-business invoice row of a GSTR-1 report, with each field read from its
 * snake_case JSON key.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Tax is kept per head as CGST, SGST and IGST amounts, beside the taxable value and grand total.
 */
data class Gstr1B2bItem(
    @SerializedName("invoice_number") val invoiceNumber: String,
    @SerializedName("invoice_date") val invoiceDate: String,
    @SerializedName("party_name") val partyName: String,
    val gstin: String,
    @SerializedName("pos_state") val posState: String,
    @SerializedName("taxable_value") val taxableValue: Double,
    @SerializedName("cgst_amount") val cgstAmount: Double,
    @SerializedName("sgst_amount") val sgstAmount: Double,
    @SerializedName("igst_amount") val igstAmount: Double,
    @SerializedName("grand_total") val grandTotal: Double
)
