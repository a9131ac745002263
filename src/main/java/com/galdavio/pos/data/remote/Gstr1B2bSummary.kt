/*
 * Holds the totals for the GSTR-1 business-to-business section: invoice count, taxable value, tax
 * per head and overall amount.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * SerializedName maps each field from its snake_case JSON key.
 */
data class Gstr1B2bSummary(
    @SerializedName("invoice_count") val invoiceCount: Int,
    @SerializedName("total_taxable_value") val totalTaxableValue: Double,
    @SerializedName("total_cgst") val totalCgst: Double,
    @SerializedName("total_sgst") val totalSgst: Double,
    @SerializedName("total_igst") val totalIgst: Double,
    @SerializedName("total_amount") val totalAmount: Double
)
