/*
 * Holds the HSN totals of quantity, taxable value, CGST, SGST, IGST and amount, which Gson fills
 * from snake_case JSON keys.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * count has no SerializedName, so its JSON key is count.
 */
data class Gstr1HsnSummary(
    @SerializedName("total_quantity") val totalQuantity: Double,
    @SerializedName("total_taxable_value") val totalTaxableValue: Double,
    @SerializedName("total_cgst") val totalCgst: Double,
    @SerializedName("total_sgst") val totalSgst: Double,
    @SerializedName("total_igst") val totalIgst: Double,
    @SerializedName("total_amount") val totalAmount: Double,
    val count: Int,
)
