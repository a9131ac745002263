/*
 * Lean branch record; nullable isActive lets an absent value differ from an explicit false.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class BranchDto(
    val id: String,
    val name: String = "",
    val code: String = "",
    @SerializedName("is_warehouse") val isWarehouse: Boolean = false,
    @SerializedName("is_active") val isActive: Boolean? = null,
)
