/*
 * Describes one purchase line item for Gson, tying annotated properties to snake_case JSON keys,
 * while description and quantity use their own names as keys.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only quantity and unit price lack defaults, so callers must pass both; the nullable amounts,
 * ids, dates and new prices default to null, and Gson's default settings leave null fields out of
 * written JSON.
 */
data class RawPurchaseItemRequest(
    @SerializedName("product_id") val productId: String? = null,
    @SerializedName("ledger_id") val ledgerId: String? = null,
    val description: String = "",
    val quantity: Double,
    @SerializedName("unit_price") val unitPrice: Double,
    @SerializedName("tax_rate") val taxRate: Double = 0.0,
    @SerializedName("batch_number") val batchNumber: String = "",
    @SerializedName("expiry_date") val expiryDate: String? = null,
    @SerializedName("mfg_date") val mfgDate: String? = null,
    @SerializedName("new_retail_mrp") val newRetailMrp: Double? = null,
    @SerializedName("new_selling_price") val newSellingPrice: Double? = null,
    @SerializedName("hsn_code") val hsnCode: String = "",
    @SerializedName("discount_amount") val discountAmount: Double = 0.0,
    @SerializedName("taxable_value") val taxableValue: Double? = null,
    @SerializedName("cgst_amount") val cgstAmount: Double? = null,
    @SerializedName("sgst_amount") val sgstAmount: Double? = null,
    @SerializedName("igst_amount") val igstAmount: Double? = null,
    @SerializedName("grn_item_id") val grnItemId: String? = null,
)
