package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** The bank-reconciliation working — what the server computed. */
data class BankBrsDto(
    @SerializedName("as_of") val asOf: String,
    @SerializedName("balance_per_books") val balancePerBooks: Double = 0.0,
    @SerializedName("cheques_total") val chequesTotal: Double = 0.0,
    @SerializedName("deposits_total") val depositsTotal: Double = 0.0,
    @SerializedName("other_total") val otherTotal: Double = 0.0,
    @SerializedName("not_in_books_total") val notInBooksTotal: Double = 0.0,
    @SerializedName("balance_per_bank_worked_out") val workedOut: Double = 0.0,
    @SerializedName("balance_per_bank") val balancePerBank: Double? = null,
    val difference: Double? = null,
)
