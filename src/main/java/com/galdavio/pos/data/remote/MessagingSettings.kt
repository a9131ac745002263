package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Payment-reminder / messaging config. All fields default to safe inert
 * values so a malformed payload never crashes the client.
 */
data class MessagingSettings(
    val provider: String = "WHATSAPP",
    @SerializedName("phone_number_id")
    val phoneNumberId: String = "",
    // Secret: defaults empty.
    @SerializedName("access_token")
    val accessToken: String = "",
    @SerializedName("reminder_template")
    val reminderTemplate: String = "payment_reminder",
    @SerializedName("template_language")
    val templateLanguage: String = "en",
    @SerializedName("auto_reminders")
    val autoReminders: Boolean = false,
    @SerializedName("remind_after_days")
    val remindAfterDays: Int = 7,
    @SerializedName("repeat_every_days")
    val repeatEveryDays: Int = 7,
    @SerializedName("minimum_due")
    val minimumDue: String = "100",
    @SerializedName("is_active")
    val isActive: Boolean = false,
)
