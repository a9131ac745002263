/*
 * Gson maps one account group, as listed in a pick response's groups.
 */
package com.galdavio.pos.data.remote

data class PickGroupDto(
    val id: String,
    val name: String,
    val kind: String,
    val top: Boolean = false,
)
