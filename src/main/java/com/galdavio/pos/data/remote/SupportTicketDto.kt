/*
 * Holds one support ticket; SerializedName maps the snake_case JSON keys onto these camelCase
 * properties.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * messages is nullable, so the payload can leave it out.
 */
data class SupportTicketDto(
    val id: String,
    val number: Int,
    val category: String,
    @SerializedName("category_label") val categoryLabel: String,
    val subject: String,
    val status: String,
    @SerializedName("status_label") val statusLabel: String,
    val unread: Boolean,
    @SerializedName("updated_at") val updatedAt: String,
    val messages: List<SupportMessageDto>? = null,
)
