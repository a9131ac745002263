/*
 * Gson-mapped summary of one group, with an optional parent id, level, debit, credit, balance and
 * ledger count; only id and name are non-null.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class GroupSummaryDto(
    val id: String,
    val name: String,
    val nature: String? = null,
    @SerializedName("parent_id") val parentId: String? = null,
    val level: Int? = null,
    val debit: Double? = null,
    val credit: Double? = null,
    val balance: Double? = null,
    @SerializedName("ledger_count") val ledgerCount: Int? = null,
)
