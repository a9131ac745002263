/*
 * Holds one counter's id, code, optional branch and active flag, parsed from JSON.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class CounterDto(
    val id: String,
    @SerializedName("counter_code") val counterCode: String = "",
    val branch: String? = null,
    @SerializedName("is_active") val isActive: Boolean = true
)
