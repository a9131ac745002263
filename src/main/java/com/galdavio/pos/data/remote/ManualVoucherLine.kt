/*
 * Manual voucher ledger line, with debit and credit defaulting to "0".
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class ManualVoucherLine(
    @SerializedName("ledger_id") val ledgerId: String,
    val debit: String  = "0",
    val credit: String = "0",
)
