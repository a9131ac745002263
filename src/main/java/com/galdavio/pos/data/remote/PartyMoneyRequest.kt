/*
 * Describes a party's money movement as a JSON request body, with amounts sent as strings.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName
import com.galdavio.pos.data.store.DeviceBranch

data class PartyMoneyRequest(
    val amount: String,
    @SerializedName("payment_mode") val paymentMode: String,
    val notes: String = "",
    @SerializedName("tds_amount") val tdsAmount: String = "0",
    @SerializedName("receipt_number") val receiptNumber: String = "",
    val date: String? = null,
    @SerializedName("counter_id") val counterId: String? = DeviceBranch.counterId,
    @SerializedName("ledger_id") val ledgerId: String? = null,
    // Importi per singola fattura.
    @SerializedName("bill_amounts") val billAmounts: Map<String, String>? = null
)
