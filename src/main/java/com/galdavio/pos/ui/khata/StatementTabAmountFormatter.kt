package com.galdavio.pos.ui.khata

import androidx.compose.runtime.Composable
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import kotlin.math.abs

/**
 * Formats the absolute amount followed by its balance-side label.
 */
@Composable
internal fun amt(amount: Double): String =
    "${formatIndianCurrencyDecimal(abs(amount))} ${balanceWords(amount).first}"
