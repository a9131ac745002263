/*
 * Holds a party list plus a separately supplied count, not derived from it.
 */
package com.galdavio.pos.data.remote

data class PartyCacheResponse(
    val count: Int,
    val parties: List<PartyCacheItemDto>,
)
