/*
 * Gson maps a pick response: lists of accounts and groups, plus the can_create flag.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class PickDto(
    val accounts: List<PickAccountDto> = emptyList(),
    val groups: List<PickGroupDto> = emptyList(),
    @SerializedName("can_create") val canCreate: Boolean = false,
)
