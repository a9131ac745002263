package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** A read-only closing-entries plan for a financial year. */
data class YearClosePlanDto(
    val label: String,
    val start: String,
    val end: String,
    val problems: List<String> = emptyList(),
    @SerializedName("can_close") val canClose: Boolean = false,
    @SerializedName("net_profit") val netProfit: Double = 0.0,
    @SerializedName("pl_net_profit") val plNetProfit: Double = 0.0,
    @SerializedName("closing_stock") val closingStock: Double = 0.0,
    val ledgers: List<YearCloseLedgerDto> = emptyList(),
    val capital: List<YearCapitalShareDto> = emptyList(),
    @SerializedName("capital_ledgers") val capitalLedgers: List<YearCapitalLedgerDto> = emptyList(),
    @SerializedName("already_locked") val alreadyLocked: Boolean = false,
    val notes: List<String> = emptyList(),
    val year: FinancialYearDto? = null,
)
