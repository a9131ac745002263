/*
 * Carries one ledger account decoded from snake_case JSON through SerializedName, and is also
 * nested inside the ledger statement payload.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only partyId, defaultRole, rootGroup, groupPath and accountLast4 are nullable; openingType is
 * declared with a default of "DR", and the flags default to not system, active and not bank.
 */
data class LedgerDto(
    val id: String,
    val name: String,
    @SerializedName("group_id") val groupId: String,
    val group: String,
    val nature: String,
    @SerializedName("is_system") val isSystem: Boolean = false,
    @SerializedName("is_active") val isActive: Boolean = true,
    @SerializedName("party_id") val partyId: String? = null,
    @SerializedName("default_role") val defaultRole: String? = null,
    @SerializedName("opening_balance") val openingBalance: Double = 0.0,
    @SerializedName("opening_type") val openingType: String = "DR",
    val balance: Double = 0.0,
    @SerializedName("root_group") val rootGroup: String? = null,
    @SerializedName("group_path") val groupPath: String? = null,
    @SerializedName("is_bank") val isBank: Boolean = false,
    @SerializedName("account_last4") val accountLast4: String? = null
)
