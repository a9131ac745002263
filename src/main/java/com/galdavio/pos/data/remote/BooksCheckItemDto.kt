/*
 * One entry of a books-check result; every field is optional and nullable.
 */
package com.galdavio.pos.data.remote

data class BooksCheckItemDto(
    val code: String? = null,
    val ok: Boolean? = null,
    val title: String? = null,
    val detail: String? = null,
    val amount: String? = null,
)
