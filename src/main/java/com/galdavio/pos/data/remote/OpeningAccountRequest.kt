package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

// ─── Request models ───────────────────────────────────────────────────────────

/**
 * One account entry of an opening request. [remove] marks the account for removal.
 */
data class OpeningAccountRequest(
    val id: String?,
    val name: String,
    val kind: String,
    val opening: String,
    @SerializedName("account_number") val accountNumber: String = "",
    val ifsc: String = "",
    @SerializedName("upi_id") val upiId: String = "",
    @SerializedName("is_main") val isMain: Boolean = false,
    val remove: Boolean = false,
)
