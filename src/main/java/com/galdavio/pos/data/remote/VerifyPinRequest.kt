package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

// PIN verify request with optional user, action, session-switch and counter parameters.
data class VerifyPinRequest(
    @SerializedName("pin") val pin: String,
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("action") val action: String? = null,
    @SerializedName("switch_session") val switchSession: Boolean = false,
    @SerializedName("counter_id") val counterId: String? = null,
)
