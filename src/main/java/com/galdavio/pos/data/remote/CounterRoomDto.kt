/*
 * Gson-mapped reply giving counter usage, an optional limit, plan, an add flag and counter claims.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class CounterRoomDto(
    val used: Int = 0,
    val limit: Int? = null,
    val plan: String = "",
    @SerializedName("can_add") val canAdd: Boolean = true,
    val problem: String = "",
    val counters: List<CounterClaimDto> = emptyList()
)
