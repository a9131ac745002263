/*
 * Pairs a ledger id, serialized as ledger_id, with its percent given as text.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class YearShare(
    @SerializedName("ledger_id") val ledgerId: String,
    val percent: String,
)
