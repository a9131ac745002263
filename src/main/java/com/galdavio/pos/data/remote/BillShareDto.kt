package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** A link to a bill plus share links. */
data class BillShareDto(
    val url: String,
    val text: String,
    @SerializedName("whatsapp_url") val whatsappUrl: String,
    @SerializedName("email_url") val emailUrl: String,
)
