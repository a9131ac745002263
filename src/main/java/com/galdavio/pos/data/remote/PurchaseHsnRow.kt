/*
 * Holds one purchase HSN tax summary row for Gson, binding snake_case JSON keys through
 * SerializedName and other fields by name.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin emits a no-argument constructor that Gson can use,
 * so absent keys stay empty or zero.
 */
data class PurchaseHsnRow(
    @SerializedName("hsn_code")
    val hsnCode: String = "",
    val uqc: String = "",
    @SerializedName("tax_rate")
    val taxRate: Double = 0.0,
    val quantity: Double = 0.0,
    @SerializedName("taxable_value")
    val taxableValue: Double = 0.0,
    val igst: Double = 0.0,
    val cgst: Double = 0.0,
    val sgst: Double = 0.0,
    @SerializedName("total_tax")
    val totalTax: Double = 0.0,
    @SerializedName("total_value")
    val totalValue: Double = 0.0
)
