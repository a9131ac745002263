/*
 * Carries one debit/credit line of a ledger entry; Gson reads ledgerId from the ledger_id key.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class EntryLineDto(
    @SerializedName("ledger_id") val ledgerId: String,
    val ledger: String,
    val group: String = "",
    val debit: Double,
    val credit: Double
)
