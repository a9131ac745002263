/*
 * Holds one purchase bill read from JSON by Gson, with snake_case keys mapped through
 * SerializedName.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only itcEligible and billNumber can be null.
 */
data class Gstr2bBillDto(
    val id: String,
    val number: String,
    val date: String,
    val supplier: String,
    @SerializedName("supplier_gstin") val supplierGstin: String,
    val taxable: Double,
    val tax: Double,
    @SerializedName("itc_eligible") val itcEligible: Boolean?,
    @SerializedName("bill_number") val billNumber: String? = null,
)
