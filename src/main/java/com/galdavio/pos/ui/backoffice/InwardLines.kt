package com.galdavio.pos.ui.backoffice

/**
 * Replace the inward line with the same [InwardItemDraft.id] (or append it if new).
 */
fun updateInwardLines(lines: List<InwardItemDraft>, item: InwardItemDraft): List<InwardItemDraft> {
    val idx = lines.indexOfFirst { it.id == item.id }
    // Returns a new list. Only the first line with a matching id is replaced.
    return if (idx < 0) lines + item else lines.toMutableList().also { it[idx] = item }
}
