/*
 * Defines the JSON body for creating a purchase invoice, with its line items given as
 * RawPurchaseItemRequest entries. Gson writes each property under its SerializedName key in
 * snake_case, while status, notes and items have no annotation and keep their property names.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so a caller sets only what differs: status RECEIVED, payment mode
 * CASH, round-off applied, TDS deducted, no reverse charge, and zero freight and paid amounts.
 */
data class CreatePurchaseInvoiceRequest(
    @SerializedName("vendor_id") val vendorId: String? = null,
    @SerializedName("vendor_invoice_number") val vendorInvoiceNumber: String = "",
    @SerializedName("invoice_date") val invoiceDate: String? = null,
    @SerializedName("received_date") val receivedDate: String? = null,
    @SerializedName("branch_id") val branchId: String? = null,
    @SerializedName("freight_charges") val freightCharges: Double = 0.0,
    @SerializedName("round_off") val roundOff: Double? = null,
    @SerializedName("expense_ledger_id") val expenseLedgerId: String? = null,
    @SerializedName("paid_amount") val paidAmount: Double = 0.0,
    @SerializedName("payment_mode") val paymentMode: String = "CASH",
    @SerializedName("paid_ledger_id") val paidLedgerId: String? = null,
    @SerializedName("is_itc_eligible") val isItcEligible: Boolean? = null,
    val status: String = "RECEIVED",
    val notes: String = "",
    @SerializedName("custom_fields") val customFields: Map<String, String> = emptyMap(),
    @SerializedName("client_uuid") val clientUuid: String? = null,
    val items: List<RawPurchaseItemRequest> = emptyList(),
    @SerializedName("eway_bill_number") val ewayBillNumber: String = "",
    @SerializedName("extra_charges") val extraCharges: List<Map<String, String>> = emptyList(),
    @SerializedName("apply_round_off") val applyRoundOff: Boolean = true,
    @SerializedName("deduct_tds") val deductTds: Boolean = true,
    @SerializedName("reverse_charge") val reverseCharge: Boolean = false
)
