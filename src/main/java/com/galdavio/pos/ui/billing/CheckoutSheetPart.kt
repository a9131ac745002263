/*
 * Builds the cash-payment area of the checkout sheet as a composable that emits two columns with
 * the same modifier: a display with quick-amount chips and a short/change panel, then a numeric
 * keypad. The chips and the keypad both write the shared cashReceivedText state, and the Split
 * chip turns on splitMode. The received, short and change amounts come in as parameters and are
 * not worked out from the typed text here, so the caller must recompute them when the text
 * changes.
 */
package com.galdavio.pos.ui.billing

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

import java.util.Locale

/**
 * Cash entry part of the checkout sheet: amount display, quick-amount chips,
 * short/change summary and a numeric keypad, each column laid out with [part].
 */
internal fun CheckoutSheetPart(
    compact: Boolean,
    thisPayment: Double,
    appliedPayments: SnapshotStateList<AppliedPaymentItem>,
    cashReceived: Double,
    cashReceivedText: MutableState<String>,
    splitMode: MutableState<Boolean>,
    shortAmount: Double,
    change: Double
): @Composable (Modifier) -> Unit = { part ->
    Column(
        modifier = part,
        verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 12.dp)
    ) {
        Text("Cash received", color = GaldavioColors.TextSecondary, fontSize = 13.sp)

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = GaldavioColors.Surface,
            border = BorderStroke(1.5.dp, GaldavioColors.PrimaryBlue)
        ) {
            // The display shows the raw typed text, or "0" when it is empty. The colour switches
            // to primary once the cash covers this payment, with a 0.004 tolerance so that
            // rounding noise still counts as enough (99.997 + 0.004 = 100.001 >= 100).
            Text(
                text = currentCashText(cashReceivedText).ifEmpty { "0" },
                modifier = Modifier.padding(horizontal = 14.dp, vertical = if (compact) 6.dp else 12.dp),
                color = if (cashReceived + 0.004 >= thisPayment) GaldavioColors.TextPrimary else GaldavioColors.TextSecondary,
                fontSize = if (compact) 20.sp else 28.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // Whole amounts drop the decimals so they match keypad-style input: 250.0 gives "250" and
        // 249.5 gives "249.50". Locale.US keeps the separator a dot.
        val exactText = if (thisPayment % 1.0 == 0.0) {
            thisPayment.toLong().toString()
        } else {
            String.format(Locale.US, "%.2f", thisPayment)
        }
        // Split is offered only before any payment has been applied and while split mode is off.
        val canSplit = !isSplitMode(splitMode) && appliedPayments.isEmpty()
        // Only offer note amounts above the amount due; one slot is kept for "Split" when available
        val notes = cashSuggestions(thisPayment)
            .filter { it > thisPayment + 0.004 }
            .take(if (canSplit) 2 else 3)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // This is declared inside the Row, so Modifier.weight is available and every chip gets
            // an equal share of the width.
            @Composable
            fun chip(label: String, onClick: () -> Unit) {
                OutlinedButton(
                    onClick = onClick,
                    modifier = Modifier
                        .weight(1f)
                        .height(if (compact) 36.dp else 44.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = GaldavioColors.TextPrimary),
                    contentPadding = PaddingValues(horizontal = 4.dp)
                ) {
                    Text(label, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                }
            }

            chip("Exact") { setCashReceivedText(cashReceivedText, exactText) }
            notes.forEach { amount ->
                chip(formatIndianCurrencyDecimal(amount).substringBefore(".")) {
                    setCashReceivedText(cashReceivedText, amount.toLong().toString())
                }
            }
            // When Split is shown it takes the slot that the note filter above held back, so the
            // Row holds at most four chips.
            if (canSplit) {
                chip("Split") { setSplitMode(splitMode, true) }
            }
        }

        // In compact mode the panel shrinks to one short row; otherwise it is a tall block.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (compact) 44.dp else 140.dp),
            shape = RoundedCornerShape(12.dp),
            color = GaldavioColors.SurfaceVariant
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 14.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Short takes precedence over change. Any remainder of 0.004 or less counts as
                // fully paid and shows Change instead.
                val isShort = shortAmount > 0.004
                Text(if (isShort) "Short" else "Change", color = GaldavioColors.TextSecondary, fontSize = 13.sp)
                Text(
                    text = formatIndianCurrencyDecimal(if (isShort) shortAmount else change),
                    color = GaldavioColors.TextPrimary,
                    fontSize = if (compact) 18.sp else 28.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }

    Column(
        modifier = part,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The grid has four rows of three keys. The bottom row puts Clear and backspace on either
        // side of 0.
        listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("C", "0", "\u232b")
        ).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                row.forEach { key ->
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .height(if (compact) 38.dp else 44.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .clickable {
                                // The current text is read when the key is clicked, not when the
                                // grid is composed, so consecutive taps build on each other.
                                val current = currentCashText(cashReceivedText)
                                // A digit is appended after leading zeros are stripped, so "0"
                                // then "5" gives "5", while "0" then "0" gives "0" again. At seven
                                // characters further digits are ignored: "1234567" then "8" stays
                                // "1234567".
                                setCashReceivedText(
                                    cashReceivedText,
                                    when {
                                        key == "C" -> ""
                                        // Backspace on empty text leaves it empty. Clear and
                                        // backspace are checked before the length cap, so they
                                        // still work on a full entry.
                                        key == "\u232b" -> current.dropLast(1)
                                        // Cap input at 7 characters
                                        current.length >= 7 -> current
                                        else -> current.trimStart('0') + key
                                    }
                                )
                            },
                        shape = RoundedCornerShape(10.dp),
                        color = if (key != "C" && key != "\u232b") GaldavioColors.Surface else GaldavioColors.SurfaceVariant,
                        border = BorderStroke(1.dp, GaldavioColors.Border)
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Text(key, color = GaldavioColors.TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
            }
        }
    }
}

/**
 * These helpers read and write the snapshot state's value. Each write makes Compose recompose
 * whatever reads that state.
 */
private fun isSplitMode(state: MutableState<Boolean>): Boolean = state.value

private fun setSplitMode(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

/**
 * The display and the keypad both read the cash text through this helper.
 */
private fun currentCashText(state: MutableState<String>): String = state.value

private fun setCashReceivedText(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

/** Notes a customer is likely to hand over: the bill rounded up to 10, 50, 100, 500 and 2000. */
private fun cashSuggestions(amount: Double): List<Double> =
    listOf(10.0, 50.0, 100.0, 500.0, 2000.0).map { kotlin.math.ceil(amount / it) * it }.distinct().sorted()
