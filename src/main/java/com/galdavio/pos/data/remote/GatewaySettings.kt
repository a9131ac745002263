package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Online-payment gateway settings.
 */
data class GatewaySettings(
    val provider: String = "RAZORPAY",
    @SerializedName("key_id") val keyId: String = "",
    @SerializedName("key_secret") val keySecret: String = "",
    @SerializedName("webhook_secret") val webhookSecret: String = "",
    @SerializedName("is_active") val isActive: Boolean = false,
    @SerializedName("webhook_url") val webhookUrl: String = ""
)
