package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** إعدادات الجرد. */
data class AuditSettingsDto(
    @SerializedName("daily_items") val dailyItems: Int = 0,
    @SerializedName("recount_above_value") val recountAboveValue: String = "500",
    @SerializedName("recount_above_percent") val recountAbovePercent: String = "10",
    val blind: Boolean = true,
    // مراحل ABC بالأيام
    @SerializedName("days_a") val daysA: Int = 30,
    @SerializedName("days_b") val daysB: Int = 90,
    @SerializedName("days_c") val daysC: Int = 180
)
