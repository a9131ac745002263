package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** Bill/invoice record as returned by the backend */
data class InvoiceResponse(
    val id: String,
    @SerializedName("invoice_number") val invoiceNumber: String,
    @SerializedName("invoice_date") val invoiceDate: String,
    @SerializedName("doc_type") val docType: String,
    @SerializedName("is_interstate") val isInterstate: Boolean = false,
    @SerializedName("token_number") val tokenNumber: Int? = null,
    @SerializedName("order_type") val orderType: String? = null,
    val subtotal: Double = 0.0,
    @SerializedName("total_discount") val totalDiscount: Double = 0.0,
    @SerializedName("total_cgst") val totalCgst: Double = 0.0,
    @SerializedName("total_sgst") val totalSgst: Double = 0.0,
    @SerializedName("total_igst") val totalIgst: Double = 0.0,
    @SerializedName("total_cess") val totalCess: Double = 0.0,
    @SerializedName("round_off") val roundOff: Double = 0.0,
    @SerializedName("grand_total") val grandTotal: Double,
    @SerializedName("paid_amount") val paidAmount: Double = 0.0,
    @SerializedName("credit_amount") val creditAmount: Double = 0.0,
    @SerializedName("payment_status") val paymentStatus: String = "PAID",
    val status: String = "COMPLETED",
    // Outstanding amount and its due date, if any
    @SerializedName("still_to_pay") val stillToPay: String? = null,
    @SerializedName("due_date") val dueDate: String? = null,
    /** The customer's party id (an estimate is billed again for it). */
    @SerializedName("party") val partyId: String? = null,
    @SerializedName("party_name") val partyName: String? = null,
    @SerializedName("party_gstin") val partyGstin: String? = null,
    @SerializedName("party_state_code") val partyStateCode: String? = null,
    @SerializedName("party_phone") val partyPhone: String? = null,
    @SerializedName("cashier_name") val cashierName: String? = null,
    @SerializedName("salesman_name") val salesmanName: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    val notes: String = "",
    val items: List<InvoiceItemResponse> = emptyList(),
    val payments: List<PaymentResponse> = emptyList(),
    // E-invoice details, if any
    val einvoice: EInvoiceInfo? = null,
)
