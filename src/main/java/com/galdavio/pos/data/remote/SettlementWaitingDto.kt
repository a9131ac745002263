/*
 * Gson maps one settlement entry; fields omitted from the JSON stay null.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class SettlementWaitingDto(
    @SerializedName("ledger_id") val ledgerId: String? = null,
    val ledger: String? = null,
    val waiting: String? = null,
)
