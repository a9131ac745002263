/*
 * Pairs an account role and label with a ledger; nature and ledgerId may be null.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class DefaultAccountDto(
    val role: String,
    val label: String,
    val nature: String?,
    @SerializedName("ledger_id") val ledgerId: String?,
    val ledger: String,
)
