/*
 * Names a cash place by branch, counter code and name, linked to a ledger; Gson maps the
 * snake_case id keys.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class CashPlaceDto(
    @SerializedName("branch_id") val branchId: String? = null,
    val branch: String = "",
    @SerializedName("counter_id") val counterId: String? = null,
    val code: String = "",
    val name: String = "",
    @SerializedName("ledger_id") val ledgerId: String?,
    val ledger: String,
)
