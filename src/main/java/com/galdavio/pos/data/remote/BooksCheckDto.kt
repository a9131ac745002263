/*
 * Books-check result: an overall ok flag plus per-check items, both nullable.
 */
package com.galdavio.pos.data.remote

data class BooksCheckDto(
    val ok: Boolean? = null,
    val checks: List<BooksCheckItemDto>? = null,
)
