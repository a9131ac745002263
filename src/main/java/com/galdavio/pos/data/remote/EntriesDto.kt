/*
 * Wraps a list of entries under one JSON key, entries.
 */
package com.galdavio.pos.data.remote

data class EntriesDto(
    val entries: List<EntryDto>,
)
