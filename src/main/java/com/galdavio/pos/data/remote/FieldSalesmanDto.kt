/*
 * Describes one field salesman as Gson parses him from JSON, with his login, branch, active flag
 * and cash held.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * id is the only property declared non-null and without a default.
 */
data class FieldSalesmanDto(
    val id: String,
    @SerializedName("user_id") val userId: String? = null,
    val name: String? = null,
    val phone: String? = null,
    @SerializedName("branch_id") val branchId: String? = null,
    val branch: String? = null,
    @SerializedName("is_active") val isActive: Boolean? = null,
    val username: String? = null,
    @SerializedName("cash_held") val cashHeld: Double? = null
)
