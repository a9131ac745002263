/*
 * Gson maps one pickable account from JSON, reading the group_id and party_id keys into camelCase
 * fields.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only partyId and balance are nullable.
 */
data class PickAccountDto(
    val id: String,
    val name: String,
    val group: String = "",
    @SerializedName("group_id") val groupId: String = "",
    val kind: String = "",
    @SerializedName("party_id") val partyId: String? = null,
    val balance: Double? = null,
)
