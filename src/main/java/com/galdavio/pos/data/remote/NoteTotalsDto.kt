/*
 * Holds a count with taxable, tax and total amounts as nullable strings.
 */
package com.galdavio.pos.data.remote

data class NoteTotalsDto(
    val count: Int? = null,
    val taxable: String? = null,
    val tax: String? = null,
    val total: String? = null
)
