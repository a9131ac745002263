/*
 * Body for a year-close call; defaults leave shares null, confirm false and lock true.
 */
package com.galdavio.pos.data.remote

data class YearCloseRequest(
    val shares: List<YearShare>? = null,
    val confirm: Boolean = false,
    val lock: Boolean = true,
)
