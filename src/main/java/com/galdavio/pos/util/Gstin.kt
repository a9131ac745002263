package com.galdavio.pos.util

/** The checks a GSTIN can realistically fail — enough to catch a mistyped
 *  digit before it is printed on a legal document. */
object Gstin {

    private val PATTERN = Regex("^[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][1-9A-Z]Z[0-9A-Z]$")
    private const val CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"

    /** Null when the GSTIN is well-formed, otherwise what is wrong. */
    fun problem(raw: String): String? {
        val g = raw.trim().uppercase()
        // The length is checked first to give a more specific message than the pattern failure.
        if (g.length != 15) return "A GSTIN has 15 characters."
        if (!PATTERN.matches(g)) return "That doesn't look like a GSTIN (e.g. 07AAACB1234C1Z5)."
        // The pattern guarantees two leading digits, so toInt can't fail.
        val stateCode = g.take(2).toInt()
        if (stateCode !in 1..38 && stateCode != 97 && stateCode != 99)
            return "The first two digits of a GSTIN are the state code."
        // GSTIN check-character rule.
        var sum = 0
        for (i in 0 until 14) {
            // Characters at odd positions are weighted by 2.
            val p = CHARS.indexOf(g[i]) * (if (i % 2 == 1) 2 else 1)
            // Each product is folded as quotient plus remainder in base 36.
            sum += (p / 36) + (p % 36)
        }
        // For example, a sum of 40 gives (36 - 4) % 36 = 32, which is 'W'. A multiple of 36 gives
        // '0'.
        val check = (36 - (sum % 36)) % 36
        if (CHARS[check] != g[14]) return "The last character doesn't match — check for a typo."
        return null
    }
}
