package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * A firm ("company") together with the user's role in it.
 */
data class FirmDto(
    @SerializedName("business_id") val businessId: String,
    val name: String,
    @SerializedName("trade_name")  val tradeName: String = "",
    val gstin: String = "",
    @SerializedName("state_code")  val stateCode: String = "",
    val role: String = "",
    @SerializedName("is_home") val isHome: Boolean = false,
    @SerializedName("is_active") val isActive: Boolean = false
) {
    /** Trade name when set, otherwise the legal name. */
    val displayName: String get() = (tradeName as String?).orEmpty().ifBlank { name }
}
