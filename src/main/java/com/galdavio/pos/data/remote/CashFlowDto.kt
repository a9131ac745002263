/*
 * Carries a cash flow report parsed by Gson: an opening balance, three sections of rows with their
 * net totals, the net change and the closing balance.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class CashFlowDto(
    @SerializedName("opening_cash_and_bank") val opening: String,
    val operating: List<CashFlowRow>,
    val investing: List<CashFlowRow>,
    val financing: List<CashFlowRow>,
    @SerializedName("net_operating") val netOperating: String,
    @SerializedName("net_investing") val netInvesting: String,
    @SerializedName("net_financing") val netFinancing: String,
    @SerializedName("net_change") val netChange: String,
    @SerializedName("closing_cash_and_bank") val closing: String,
)
