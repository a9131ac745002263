package com.galdavio.pos.ui.more

/** The rows shown under one group. */
class MoreGroupRows(
    val id: MoreGroupId,
    val rows: List<MoreRow>,
) {
    /**
     * One badge per group: the leading-digit counts of the row badges are summed,
     * any badge without a leading count collapses the result to a single dot,
     * no badges -> null.
     */
    val badge: String?
        get() {
            val values = rows.mapNotNull { it.badge }
            if (values.isEmpty()) return null
            // Only leading digits count, so "12+" reads as 12 and "new" as null.
            val numbers = values.map { it.takeWhile(Char::isDigit).toIntOrNull() }
            // Badges "3" and "12+" give "15".
            return if (numbers.any { it == null }) "\u2022" else numbers.sumOf { it!! }.toString()
        }
}
