/*
 * Holds a licence state read from JSON with Gson, where SerializedName maps snake_case keys such
 * as ends_on and days_left onto camelCase properties.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only code, status, endsOn and daysLeft have no defaults, so Kotlin callers must pass them;
 * paidUntil, plan, banner and recommended may be null.
 */
data class LicenceStateDto(
    val code: String,
    val status: String,
    @SerializedName("ends_on")    val endsOn: String,
    @SerializedName("days_left")  val daysLeft: Int,
    val writable: Boolean = true,
    @SerializedName("grace_until") val graceUntil: String = "",
    @SerializedName("paid_until") val paidUntil: String? = null,
    val plan: PlanNameDto? = null,
    @SerializedName("can_pay") val canPay: Boolean = false,
    @SerializedName("payee_name") val payeeName: String = "",
    val plans: List<PlanOptionDto> = emptyList(),
    val pending: List<PlanClaimDto> = emptyList(),
    val licences: List<LicenceDto> = emptyList(),
    val banner: PlanBannerDto? = null,
    val recommended: String? = null,
    @SerializedName("extra_branches") val extraBranches: Int = 0,
)
