package com.galdavio.pos.ui.scanner

/**
 * Parses EAN weighed/priced-item barcodes. The scale encodes the weight (or price) into the code
 * itself.
 *
 * Layout (EAN-13):
 *   `prefix(P) + PLU + payload(5 digits) + checkdigit`
 * where payload is **weight in grams** (WEIGHT mode) or **price in cents** (PRICE mode) at fixed
 * scale. `itemCode` is the lookup key = `prefix+PLU` (the indexed item code); the actual weight or
 * price comes from the payload. The EAN check digit is verified so a malformed code is rejected.
 */
object WeighedBarcode {

    /**
     * [kilograms] is set in WEIGHT mode; [price] is set in PRICE mode.
     */
    data class Reading(
        val itemCode: String,
        val plu: String,
        val kilograms: Double?,
        val price: Double? = null
    )

    /**
     * @param prefix the weighed-item EAN prefix; blank disables the feature (returns null).
     * @param mode "PRICE" → payload is cents (÷100 → price); anything else → payload is grams (÷1000 → kg).
     */
    fun parse(code: String, prefix: String = "2", mode: String = "WEIGHT"): Reading? {
        if (prefix.isBlank() || !code.startsWith(prefix) || !ean13Ok(code)) return null
        /**
         * With prefix "2", 12 - 1 - 5 = 6 PLU digits at positions 1..6, and the payload is
         * positions 7..11.
         */
        val itemDigits = 12 - prefix.length - 5 // item (PLU) region between prefix and the 5 payload digits
        /**
         * Leading zeros are dropped, and an all-zero PLU becomes "0" rather than empty.
         */
        val plu = code.substring(prefix.length, prefix.length + itemDigits).trimStart('0').ifEmpty { "0" }
        val value = code.substring(prefix.length + itemDigits, 12).toIntOrNull() ?: return null
        /**
         * A zero payload is rejected, so no zero-weight or zero-price reading is returned.
         */
        if (value <= 0) return null

        if (mode == "PRICE") {
            //Price mode: variable price
            val price = value / 100.0
            // "2001234012508" gives itemCode "2001234", plu "1234" and price 12.50 here, or 1.25
            // kg below.
            return Reading(itemCode = code.substring(0,prefix.length+itemDigits), plu = plu, kilograms = null, price = price)
        }else {
            //weight mode : variable weight, lookup via prefix+plu
            return Reading(itemCode = code.substring(0,prefix.length+itemDigits), plu = plu, kilograms = value / 1000.0)
        }
    }

    private fun ean13Ok(code: String): Boolean {
        if (code.length != 13 || !code.all { it.isDigit() }) return false
        val sum = code.take(12).mapIndexed { i, c -> (c - '0') * (if (i % 2 == 1) 3 else 1) }.sum()
        // Digits are weighted 1,3,1,3… from the left, and the outer % 10 maps a sum ending in 0 to
        // check 0.
        val check = (10 - sum % 10) % 10
        return check == (code[12] - '0')
    }
}
