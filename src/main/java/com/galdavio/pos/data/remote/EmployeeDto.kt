/*
 * Carries one employee record exchanged with the remote API: identity, employment dates and
 * status, pay terms, statutory deduction settings, and leave, advance and account balances. Gson
 * maps the snake_case JSON keys onto these properties through the SerializedName annotations.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only id, name and joinedOn lack defaults. When a Kotlin call omits the others, payType is
 * MONTHLY, the money amounts are 0.0, weeklyOff is 6, and leftOn, userId and branchId are null.
 */
data class EmployeeDto(
    val id: String,
    val name: String,
    val phone: String = "",
    val designation: String = "",
    @SerializedName("joined_on") val joinedOn: String,
    @SerializedName("left_on") val leftOn: String? = null,
    @SerializedName("is_active") val isActive: Boolean = true,
    @SerializedName("pay_type") val payType: String = "MONTHLY",
    @SerializedName("monthly_salary") val monthlySalary: Double = 0.0,
    @SerializedName("daily_wage") val dailyWage: Double = 0.0,
    @SerializedName("overtime_rate") val overtimeRate: Double = 0.0,
    @SerializedName("weekly_off") val weeklyOff: Int? = 6,
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("branch_id") val branchId: String? = null,
    val notes: String = "",
    @SerializedName("advance_outstanding") val advanceOutstanding: Double = 0.0,
    val pan: String = "",
    val uan: String = "",
    @SerializedName("esic_number") val esicNumber: String = "",
    @SerializedName("pf_applicable") val pfApplicable: Boolean = false,
    @SerializedName("esi_applicable") val esiApplicable: Boolean = false,
    @SerializedName("pt_monthly") val ptMonthly: Double = 0.0,
    @SerializedName("tds_monthly") val tdsMonthly: Double = 0.0,
    @SerializedName("paid_leaves_per_year") val paidLeavesPerYear: Double = 0.0,
    @SerializedName("leave_balance") val leaveBalance: Double = 0.0,
    @SerializedName("account_balance") val accountBalance: Double = 0.0,
)
