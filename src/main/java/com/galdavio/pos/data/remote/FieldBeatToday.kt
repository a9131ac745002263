/*
 * Describes a beat whose stops are typed as FieldShopDto rather than FieldBeatStop.
 */
package com.galdavio.pos.data.remote

/**
 * Only id lacks a default.
 */
data class FieldBeatToday(
    val id: String,
    val name: String? = null,
    val stops: List<FieldShopDto>? = null,
)
