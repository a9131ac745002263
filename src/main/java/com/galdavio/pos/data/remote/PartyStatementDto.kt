/*
 * Represents a party's statement: its details, ledger entries and balance figures, optionally
 * bounded by from and to.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class PartyStatementDto(
    val party: PartyDetailDto,
    val entries: List<PartyStatementEntryDto>,
    @SerializedName("opening_balance") val openingBalance: Double = 0.0,
    @SerializedName("closing_balance") val closingBalance: Double? = null,
    @SerializedName("total_debit") val totalDebit: Double? = null,
    @SerializedName("total_credit") val totalCredit: Double? = null,
    val from: String? = null,
    val to: String? = null
)
