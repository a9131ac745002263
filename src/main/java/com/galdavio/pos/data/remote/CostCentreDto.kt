/*
 * Wire shape for a cost centre; Gson maps its snake_case keys through SerializedName.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only branchId may be null among the centre's fields.
 */
data class CostCentreDto(
    val id: String,
    val name: String,
    @SerializedName("branch_id") val branchId: String? = null,
    val branch: String = "",
    @SerializedName("is_active") val isActive: Boolean = true
)
