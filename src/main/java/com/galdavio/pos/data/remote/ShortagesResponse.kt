/*
 * Wraps the shortage list, which is itself nullable and defaults to null.
 */
package com.galdavio.pos.data.remote

data class ShortagesResponse(
    val shortages: List<ShortageDto>? = null,
)
