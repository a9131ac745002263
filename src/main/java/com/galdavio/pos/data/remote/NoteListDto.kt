package com.galdavio.pos.data.remote

/** Note list: the result rows plus their totals. */
data class NoteListDto(
    val results: List<NoteRowDto>? = null,
    val totals: NoteTotalsDto? = null,
)
