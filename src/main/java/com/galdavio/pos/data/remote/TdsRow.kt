/*
 * Holds one TDS row read from JSON; @SerializedName maps the snake_case keys, and all amounts stay
 * strings.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class TdsRow(
    val date: String,
    val supplier: String,
    val pan: String,
    @SerializedName("bill_number") val billNumber: String,
    @SerializedName("bill_value") val billValue: String,
    val tds: String,
    val rate: String,
    val section: String = "194Q",
    @SerializedName("deposit_by") val depositBy: String? = null,
)
