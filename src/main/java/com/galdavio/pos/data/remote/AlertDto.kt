/*
 * Holds one alert read from JSON.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so callers must handle keys the JSON omits.
 */
data class AlertDto(
    val id: String?,
    val kind: String?,
    val title: String?,
    val body: String?,
    val severity: String?,
    @SerializedName("created_at") val createdAt: String?,
    val read: Boolean?,
)
