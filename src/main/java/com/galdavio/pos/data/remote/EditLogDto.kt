/*
 * Pairs a list of log rows with from and to strings.
 */
package com.galdavio.pos.data.remote

data class EditLogDto(
    val from: String,
    val to: String,
    val rows: List<EditLogRowDto>,
)
