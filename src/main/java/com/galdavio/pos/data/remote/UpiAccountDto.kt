/*
 * One UPI account entry keyed by ledger_id, where upiId and main default to empty and false.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class UpiAccountDto(
    @SerializedName("ledger_id") val ledgerId: String,
    val name: String,
    @SerializedName("upi_id") val upiId: String = "",
    val main: Boolean = false,
)
