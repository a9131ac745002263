/*
 * Carries a party's due summary, with every field nullable so each may be absent.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class PartyDueDto(
    val owes: Double? = null,
    val overdue: Double? = null,
    @SerializedName("oldest_overdue_days") val oldestOverdueDays: Int? = null,
    val bills: Int? = null
)
