/*
 * Summarises an owed balance as total and overdue amounts plus two integer counts.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class TodayOwed(
    val total: Double,
    val overdue: Double,
    @SerializedName("overdue_parties") val overdueParties: Int,
    @SerializedName("due_this_week") val dueThisWeek: Int,
)
