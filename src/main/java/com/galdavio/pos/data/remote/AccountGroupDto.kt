/*
 * Account group record decoded by Gson; parent_id and is_system JSON keys map to camelCase
 * properties.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class AccountGroupDto(
    val id: String,
    val name: String,
    val nature: String,
    @SerializedName("parent_id") val parentId: String? = null,
    @SerializedName("is_system") val isSystem: Boolean = false
)
