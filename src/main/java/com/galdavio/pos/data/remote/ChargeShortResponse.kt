/*
 * Every response field is nullable and defaults to null, so callers must handle absent charged, to
 * or note.
 */
package com.galdavio.pos.data.remote

data class ChargeShortResponse(
    val charged: Double? = null,
    val to: String? = null,
    val note: String? = null,
)
