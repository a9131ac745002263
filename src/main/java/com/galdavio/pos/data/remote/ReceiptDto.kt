package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** A payment receipt, with the signature details linked to it when it has been signed. */
data class ReceiptDto(
    val id: String,
    val kind: String,
    val name: String,
    val designation: String = "",
    val date: String,
    val amount: Double,
    val account: String = "",
    @SerializedName("for") val forWhat: String = "",
    val signed: Boolean = false,
    @SerializedName("signed_name") val signedName: String = "",
    @SerializedName("signed_at") val signedAt: String? = null,
    val signature: String? = null
)
