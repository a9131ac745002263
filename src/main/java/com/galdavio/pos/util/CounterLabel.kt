package com.galdavio.pos.util

/**
 * Human labels for raw stored values the cashier shouldn't see as-is.
 */

/** Stored counter code ("C1") → counter display name ("Counter 1"). */
fun counterLabel(code: String?): String {
    // A blank or null code gives the plain label "Counter".
    val c = code.orEmpty().trim()
    if (c.isEmpty()) return "Counter"
    // Values already labelled pass through unchanged, so "Counter 2" never becomes "Counter
    // Counter 2".
    if (c.startsWith("Counter", ignoreCase = true)) return c
    // Only C or c followed by digits is rewritten. "C01" gives "Counter 01", and "X" gives
    // "Counter X".
    val m = Regex("^[Cc](\\d+)$").matchEntire(c)
    return if (m != null) "Counter ${m.groupValues[1]}" else "Counter $c"
}

/** GST UQC code ("KGS", "GMS", "LTR" ...) → cashier-facing unit name ("kg", "g"). */
fun unitName(uom: String?): String = when (val u = (uom ?: "").trim().uppercase()) {
    "PC", "PCS" -> "pcs"
    "KG", "KGS" -> "kg"
    "GM", "GMS" -> "g"
    "LTR", "LTRS" -> "L"
    "ML" -> "ml"
    "MTR", "MTRS" -> "m"
    "BAG" -> "bag"
    "BOX" -> "box"
    "BTL" -> "bottle"
    "DOZ" -> "dozen"
    "PACK" -> "pack"
    "TUBE" -> "tube"
    "STRIP" -> "strip"
    else -> if (uom.isNullOrBlank()) u else uom
}
