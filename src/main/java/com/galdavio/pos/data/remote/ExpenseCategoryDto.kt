/*
 * Describes an expense category by id and name, with an optional ledger name.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class ExpenseCategoryDto(
    val id: String,
    val name: String,
    @SerializedName("ledger_name") val ledgerName: String? = null
)
