package com.galdavio.pos.ui.scanner

/**
 * Collapses repeated reads of the same code that arrive within [repeatAfterMs]
 * of each other, while still accepting the same code again after that.
 */
class ScanDeduper(private val repeatAfterMs: Long = 900L) {
    private val lastSeen = HashMap<String, Long>()

    @Synchronized
    fun accept(code: String, now: Long = System.currentTimeMillis()): Boolean {
        val previous = lastSeen[code]
        // Updated even for rejected reads, so a code read every 500 ms stays rejected until a gap
        // over 900 ms.
        lastSeen[code] = now
        // Keep the map from growing without bound.
        if (lastSeen.size > 64) lastSeen.entries.removeAll { now - it.value > 10_000L }
        return previous == null || now - previous > repeatAfterMs
    }
}
