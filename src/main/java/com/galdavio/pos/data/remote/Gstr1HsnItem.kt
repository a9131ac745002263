package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

// ── Table 12 — HSN-wise outwards supplies ────────────────────────────────

data class Gstr1HsnItem(
    val section: String = "",
    @SerializedName("hsn_code") val hsnCode: String,
    val uom: String,
    @SerializedName("tax_rate") val taxRate: Double,
    @SerializedName("total_quantity") val totalQuantity: Double,
    @SerializedName("total_taxable_value") val totalTaxableValue: Double,
    @SerializedName("total_cgst") val totalCgst: Double,
    @SerializedName("total_sgst") val totalSgst: Double,
    @SerializedName("total_igst") val totalIgst: Double,
    @SerializedName("total_amount") val totalAmount: Double,
)
