package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * User record from the server. branch, business, access and refresh have no SerializedName, so
 * Gson reads them under their property names as JSON keys.
 */
data class UserDto(
    @SerializedName("id") val id: String,
    @SerializedName("username") val username: String,
    @SerializedName("role") val role: String = "CASHIER",
    @SerializedName("first_name") val firstName: String? = null,
    @SerializedName("last_name") val lastName: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("approval_id") val approvalId: String? = null,
    @SerializedName("approval_action") val approvalAction: String? = null,
    @SerializedName("is_active") val isActive: Boolean = true,

    /** Whether this user has a PIN set server-side. */
    @SerializedName("has_pin") val hasPin: Boolean = false,
    val branch: String? = null,
    val business: String? = null,
    /** Server-issued access token. */
    val access: String? = null,
    /** Server-issued refresh token. */
    val refresh: String? = null,
) {
    /** First name if set, otherwise the username with its first letter capitalised. */
    val displayName: String
        get() = if (!firstName.isNullOrBlank()) firstName
        else username.replaceFirstChar { it.uppercase() }

    /**
     * Exact, case-sensitive match: only OWNER or MANAGER count, so "manager" or the CASHIER
     * default give false.
     */
    val isManagerOrOwner: Boolean
        get() = role in listOf("OWNER", "MANAGER")
}
