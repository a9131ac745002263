/*
 * Holds one billed entry from a "Bill all" outcome, listed under BillManyDto.billed and read from
 * JSON by Gson.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Gson fills invoiceId and invoiceNumber from the snake-case JSON keys, and total stays a string.
 */
data class BilledDto(
    val number: String,
    @SerializedName("invoice_id") val invoiceId: String,
    @SerializedName("invoice_number") val invoiceNumber: String,
    val party: String,
    val total: String,
)
