/*
 * Describes a field beat for a salesman: the weekdays it runs on, its active flag and its list of
 * party stops.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only id has no default; every other field is nullable.
 */
data class FieldBeatDto(
    val id: String,
    val name: String? = null,
    @SerializedName("salesman_id") val salesmanId: String? = null,
    val salesman: String? = null,
    val weekdays: List<Int>? = null,
    @SerializedName("is_active") val isActive: Boolean? = null,
    val stops: List<FieldBeatStop>? = null,
)
