package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** One opening-balance account row. */
data class OpeningAccountDto(
    val id: String,
    val name: String,
    val kind: String,
    val opening: Double,
    @SerializedName("account_number") val accountNumber: String = "",
    val ifsc: String = "",
    @SerializedName("upi_id") val upiId: String = "",
    @SerializedName("is_main") val isMain: Boolean = false,
    val location: String = "",
)
