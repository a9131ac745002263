package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Request body for setting a PIN.
 */
data class SetPinRequest(
    @SerializedName("pin") val pin: String,
)
