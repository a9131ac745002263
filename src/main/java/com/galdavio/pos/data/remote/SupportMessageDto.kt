package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

// ── support chat ────────────

/** One message of the support conversation. */
data class SupportMessageDto(
    val id: String,
    @SerializedName("from_support") val fromSupport: Boolean,
    val author: String,
    val body: String,
    @SerializedName("attachment_url") val attachmentUrl: String,
    @SerializedName("created_at") val createdAt: String,
)
