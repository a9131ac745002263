/*
 * Formats amounts with Indian digit grouping, either whole or to two decimals, and adds a currency
 * symbol and a space in front for the currency variants.
 */
package com.galdavio.pos.util

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

private val indianNumberFormat = DecimalFormat("#,##,##0", DecimalFormatSymbols(Locale("en", "IN")))
private val indianDecimalFormat = DecimalFormat("#,##,##0.00", DecimalFormatSymbols(Locale("en", "IN")))

fun formatIndianNumber(value: Double): String {
    val rounded = indianNumberFormat.format(value + 0.0) // + 0.0 converts -0.0 to 0.0
    // Small negatives such as -0.4 still round to "-0", so that text is swapped for a plain "0".
    return if (rounded == "-0") "0" else rounded
}

fun formatIndianDecimal(value: Double): String {
    val rounded = indianDecimalFormat.format(value + 0.0) // + 0.0 converts -0.0 to 0.0
    // Same guard at two decimals: -0.004 rounds to "-0.00" and becomes "0.00".
    return if (rounded == "-0.00") "0.00" else rounded
}

fun formatIndianCurrency(value: Double, symbol: String = "₹"): String {
    return "$symbol ${formatIndianNumber(value)}"
}

fun formatIndianCurrencyDecimal(value: Double, symbol: String = "₹"): String {
    return "$symbol ${formatIndianDecimal(value)}"
}
