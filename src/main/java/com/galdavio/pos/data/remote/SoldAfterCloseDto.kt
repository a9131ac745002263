/*
 * Carries a bill count plus total and cash amounts as strings, all nullable.
 */
package com.galdavio.pos.data.remote

data class SoldAfterCloseDto(
    val bills: Int? = null,
    val total: String? = null,
    val cash: String? = null
)
