package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName
import com.galdavio.pos.data.local.entities.ChosenModifier

/**
 * A single line item on an invoice.
 */
data class InvoiceItemResponse(
    val id: String,
    @SerializedName("product") val productId: String? = null,
    @SerializedName("product_name") val productName: String,
    @SerializedName("hsn_code") val hsnCode: String,
    val uom: String,
    val quantity: Double,
    @SerializedName("base_quantity") val baseQuantity: Double? = null,
    @SerializedName("unit_price") val unitPrice: Double,
    @SerializedName("taxable_value") val taxableValue: Double,
    @SerializedName("tax_rate") val taxRate: Double,
    @SerializedName("cgst_amount") val cgstAmount: Double,
    @SerializedName("sgst_amount") val sgstAmount: Double,
    @SerializedName("igst_amount") val igstAmount: Double,
    @SerializedName("total_amount") val totalAmount: Double,
    @SerializedName("batch_info") val batchInfo: String = "",
    @SerializedName("returned_quantity") val returnedQuantity: Double? = null,
    @SerializedName("discount_amount") val discountAmount: Double? = null,
    /** Chosen modifier options on this line. Null/empty for plain items. */
    val modifiers: List<ChosenModifier>? = null,
) {
    /** "Large, Hot, Oat milk" — the chosen options joined, or null when plain. */
    val choicesText: String?
        get() = modifiers?.takeIf { it.isNotEmpty() }?.joinToString(", ") { it.option }
}
