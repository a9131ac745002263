/*
 * Carries HR settings as JSON; @SerializedName ties each snake_case key to its property.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only the wage cap defaults to true; a null attendanceReminder stays distinct from false.
 */
data class HrSettingsDto(
    @SerializedName("pf_wage_cap")    val pfWageCap:    Boolean = true,
    @SerializedName("require_qr_check_in") val requireQr:    Boolean = false,
    @SerializedName("require_biometric")   val requireBiometric: Boolean = false,
    @SerializedName("attendance_reminder")    val attendanceReminder: Boolean? = null,
    @SerializedName("attendance_reminder_at") val attendanceReminderAt: String? = null,
)
