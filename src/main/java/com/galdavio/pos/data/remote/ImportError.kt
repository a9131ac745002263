/*
 * One import error, where row may be null and error defaults to empty.
 */
package com.galdavio.pos.data.remote

data class ImportError(
    val row: Int? = null,
    val error: String = "",
)
