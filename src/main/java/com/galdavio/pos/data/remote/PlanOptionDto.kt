/*
 * Describes one subscription plan a user can choose, with its monthly and yearly prices, branch
 * and counter limits, and whether deliveries are included.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Prices, including extra-branch charges, stay as the strings received; snake_case JSON keys map
 * to these fields through SerializedName.
 */
data class PlanOptionDto(
    val code: String, val name: String, val tagline: String = "",
    @SerializedName("monthly_price") val monthlyPrice: String,
    @SerializedName("yearly_price") val yearlyPrice: String,
    @SerializedName("max_branches") val maxBranches: Int = 1,
    @SerializedName("max_counters") val maxCounters: Int = 1,
    val deliveries: Boolean = false,
    @SerializedName("extra_branch_monthly") val extraBranchMonthly: String = "0",
    @SerializedName("extra_branch_yearly") val extraBranchYearly: String = "0",
)
