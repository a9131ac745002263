/*
 * Describes the body of a checkout request as a data class that Gson writes as JSON. Each
 * @SerializedName fixes the snake_case key its property goes under, so renaming a Kotlin property
 * leaves the wire format unchanged, while editing an annotation string changes it.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * clientUuid, branchId, items and payments, and also the nullable counterId and partyId, have no
 * defaults, so every caller must pass them. The other properties fall back to "TAX_INVOICE", blank
 * strings, an empty map or null.
 */
data class CheckoutRequest(
    @SerializedName("client_uuid") val clientUuid: String,
    @SerializedName("branch_id") val branchId: String,
    @SerializedName("counter_id") val counterId: String?,
    @SerializedName("party_id") val partyId: String?,
    @SerializedName("doc_type") val docType: String = "TAX_INVOICE",
    @SerializedName("items") val items: List<RawItemInput>,
    @SerializedName("payments") val payments: List<RawPaymentInput>,
    @SerializedName("notes") val notes: String = "",
    @SerializedName("custom_fields") val customFields: Map<String, String> = emptyMap(),
    @SerializedName("order_type") val orderType: String = "",
    @SerializedName("approval_id") val approvalId: String? = null,
    // Patient/doctor info
    @SerializedName("patient_name") val patientName: String = "",
    @SerializedName("patient_address") val patientAddress: String = "",
    @SerializedName("doctor_name") val doctorName: String = "",
    @SerializedName("doctor_reg_no") val doctorRegNo: String = "",
    @SerializedName("prescription_ref") val prescriptionRef: String = "",
    @SerializedName("sales_ledger_id") val salesLedgerId: String? = null,
    @SerializedName("invoice_date") val invoiceDate: String? = null,
    @SerializedName("salesman_id") val salesmanId: String? = null
)
