package com.galdavio.pos.ui.scanner

/**
 * Outcome of one scan, with the time it happened.
 */
data class ScanNote(
    val text: String,
    val ok: Boolean,
    /** The scanned code when it matched nothing, else null. */
    val unknownCode: String? = null,
    val at: Long = System.currentTimeMillis(),
)
