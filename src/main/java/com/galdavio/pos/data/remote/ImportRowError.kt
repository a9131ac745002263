/*
 * Pairs a row reference of any type with its error text.
 */
package com.galdavio.pos.data.remote

data class ImportRowError(
    val row: Any?,
    val error: String,
)
