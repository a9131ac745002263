/*
 * Describes one supplier document line for the period, and which bill or note it is linked to, if
 * any.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * differences and status are plain strings, so their allowed values come from the JSON rather than
 * this class; bill and note may be null.
 */
data class Gstr2bLineDto(
    val id: String,
    @SerializedName("supplier_gstin") val supplierGstin: String,
    @SerializedName("supplier_name") val supplierName: String,
    @SerializedName("doc_type") val docType: String,
    val number: String,
    val date: String,
    val taxable: Double,
    val tax: Double,
    @SerializedName("itc_available") val itcAvailable: Boolean,
    @SerializedName("reverse_charge") val reverseCharge: Boolean,
    @SerializedName("linked_by_hand") val linkedByHand: Boolean,
    val bill: Gstr2bBillDto?,
    val note: Gstr2bBillDto? = null,
    val differences: List<String>,
    val status: String,
)
