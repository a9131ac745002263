/*
 * Carries a reminder message, its optional WhatsApp link and the amount due.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class ReminderDto(val message: String, @SerializedName("whatsapp_url") val whatsappUrl: String?, @SerializedName("due_amount") val dueAmount: Double)
