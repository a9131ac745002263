/*
 * Holds one purchase-invoice line item decoded from JSON. Gson's @SerializedName maps each
 * snake_case key, such as unit_price, onto a camelCase property. The line may point to a product
 * or to a ledger, and its tax is split into CGST, SGST and IGST amounts beside the totals.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class PurchaseInvoiceItemResponse(
    val id: String,
    @SerializedName("product") val productId: String? = null,
    @SerializedName("product_name") val productName: String,
    @SerializedName("ledger") val ledgerId: String? = null,
    @SerializedName("ledger_name") val ledgerName: String? = null,
    val description: String? = null,
    @SerializedName("product_barcode") val productBarcode: String? = null,
    @SerializedName("product_uom") val productUom: String? = null,
    val quantity: Double,
    @SerializedName("unit_price") val unitPrice: Double,
    @SerializedName("tax_rate") val taxRate: Double,
    @SerializedName("cgst_amount") val cgstAmount: Double,
    @SerializedName("sgst_amount") val sgstAmount: Double,
    @SerializedName("igst_amount") val igstAmount: Double,
    @SerializedName("total_amount") val totalAmount: Double,
    @SerializedName("hsn_code") val hsnCode: String = "",
    @SerializedName("discount_amount") val discountAmount: Double = 0.0,
    @SerializedName("taxable_value") val taxableValue: Double = 0.0,
    @SerializedName("returned_quantity") val returnedQuantity: Double = 0.0,
    @SerializedName("batch_number") val batchNumber: String? = "",
    @SerializedName("expiry_date") val expiryDate: String? = null,
    @SerializedName("mfg_date") val mfgDate: String? = null,
    @SerializedName("new_retail_mrp") val newRetailMrp: Double? = null,
    @SerializedName("new_selling_price") val newSellingPrice: Double? = null,
    @SerializedName("grn_item_id") val grnItemId: String? = null,
    @SerializedName("grn_number") val grnNumber: String? = null,
    @SerializedName("grn_waiting") val grnWaiting: Double? = null
)
