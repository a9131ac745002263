/*
 * Gson-decoded row of taxable value with cgst, sgst, igst, total tax and a cess that defaults to
 * 0.0.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class Gstr3bOutward(
    val description: String,
    @SerializedName("taxable_value") val taxableValue: Double,
    val cgst: Double,
    val sgst: Double,
    val igst: Double,
    @SerializedName("total_tax") val totalTax: Double,
    val cess: Double = 0.0
)
