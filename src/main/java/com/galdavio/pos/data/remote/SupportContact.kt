package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** Support contact details. */
data class SupportContact(
    val phone: String,
    val whatsapp: String,
    val email: String,
    val hours: String,
    @SerializedName("help_url") val helpUrl: String,
)
