package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** Bank statement import result: {read, new, auto_matched, statement_account}. */
data class BankImportResultDto(
    val read: Int,
    val new: Int,
    @SerializedName("auto_matched") val autoMatched: Int,
    @SerializedName("statement_account") val statementAccount: String? = null,
)
