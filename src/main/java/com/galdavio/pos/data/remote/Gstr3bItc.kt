/*
 * One Gson-decoded row pairing a description and purchase taxable value with cgst, sgst, igst and
 * a total.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class Gstr3bItc(
    val description: String,
    @SerializedName("purchase_taxable_value") val purchaseTaxableValue: Double,
    val cgst: Double,
    val sgst: Double,
    val igst: Double,
    @SerializedName("total_itc") val totalItc: Double
)
