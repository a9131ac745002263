/*
 * Sheet rows payload; lists default to empty and both counts default to zero.
 */
package com.galdavio.pos.data.remote

data class SheetRowsDto(
    val headers: List<String> = emptyList(),
    val mapping: List<String> = emptyList(),
    val rows: List<SheetRowDto> = emptyList(),
    val matched: Int = 0,
    val total: Int = 0,
)
