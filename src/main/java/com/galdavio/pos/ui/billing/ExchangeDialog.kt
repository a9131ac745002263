/*
 * Builds the exchange dialog for the invoice currently held in the view model's state, and draws
 * nothing when no invoice is set. It keeps two local selections: how many units of each bill line
 * are being returned, and which products, in what amounts, are being taken. Every recomposition
 * re-derives the value coming back, the value being taken and their difference from those
 * selections. Choosing an item temporarily swaps the whole dialog for a picker. Submitting passes
 * a snapshot of both selections and a payment mode to the view model, and the result callback
 * either closes out through onDone or shows the error.
 */
package com.galdavio.pos.ui.billing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.ItemPicker
import com.galdavio.pos.ui.components.ItemPrice
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.formatQuantity
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

/** Exchange: coming back (from THIS bill's lines, capped by what they
 *  have not yet returned) and taking instead (any products, at today's rate).
 *  The total difference is shown; only a positive difference asks for
 *  a payment mode. */
@Composable
fun ExchangeDialog(viewModel: BillingViewModel, onDone: (String) -> Unit) {
    val state = viewModel.uiState.collectAsState().value
    val inv = state.exchangeFor ?: return
    val lines = state.exchangeLines

    // Keyed on the invoice id, so opening a different invoice starts with an empty map. A line
    // with no entry counts as zero units coming back.
    val back = remember(inv.id) { mutableStateMapOf<String, Double>() }
    // The list is always replaced with a new list rather than changed in place. That way assigning
    // to value is what triggers recomposition.
    val taking = remember(inv.id) {
        mutableStateOf<List<Pair<ProductCacheEntity, Double>>>(emptyList())
    }
    // These four are not keyed on the invoice, so they keep their values if the invoice changes
    // while this composable stays on screen.
    var picking by remember { mutableStateOf(false) }
    var payMode by remember { mutableStateOf("CASH") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // The early return skips everything below, but back and taking are remembered above this
    // point, so the selections survive a trip through the picker.
    if (picking) {
        ItemPicker(
            onDismiss = { picking = false },
            onPick = { p ->
                picking = false
                val exists = taking.value.any { it.first.id == p.id }
                taking.value = if (exists) taking.value.map {
                    if (it.first.id == p.id) it.first to (it.second + 1) else it
                } else taking.value + (p to 1.0)
            },
            price = ItemPrice.SALE
        )
        return
    }

    // Each line contributes its chosen return quantity times the unit amount it was billed at. For
    // example, 2 units at 150.0 give 300.0 coming back.
    val backValue = lines.sumOf { (back[it.invoiceItemId] ?: 0.0) * it.unitAmount }
    // Taken items are valued at their current retail selling price, not at any price on the
    // original bill.
    val newValue = taking.value.sumOf {
        it.first.retailSellingPrice * it.second
    }
    // A positive diff means the customer owes money and a negative one means money goes back. For
    // example, taking 450.0 against 300.0 returning gives 150.0.
    val diff = newValue - backValue

    GaldavioDialog(
        title = "Exchange",
        subtitle = "${inv.invoiceNumber} · ${inv.partyName ?: "Walk-in customer"}",
        width = 620.dp,
        onDismiss = { closeExchange(viewModel) },
        scrollable = true,
        content = {
            // Returning side.
            Text(
                "Coming back",
                color = GaldavioColors.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            lines.forEach { l ->
                val left = l.soldQuantity - l.returnedQuantity
                // Both buttons compute from this snapshot of q, taken when the row is composed.
                val q = back[l.invoiceItemId] ?: 0.0
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(l.name, fontSize = 14.sp)
                        Text(
                            "${formatQuantity(left)} can come back · " +
                                formatIndianCurrencyDecimal(l.unitAmount) + " each",
                            color = GaldavioColors.textTertiary,
                            fontSize = 12.sp
                        )
                    }
                    // Minus is disabled at zero and plus is disabled at the remaining quantity,
                    // and the coerce calls clamp as well. With fractional stock this matters: with
                    // 2.5 left and q at 2, plus stores 2.5 rather than 3.
                    IconButton(
                        enabled = q > 0.0,
                        onClick = {
                            back[l.invoiceItemId] = (q - 1).coerceAtLeast(0.0)
                        }
                    ) { Text("-") }
                    Text(formatQuantity(q), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    IconButton(
                        enabled = q < left,
                        onClick = {
                            back[l.invoiceItemId] = (q + 1).coerceAtMost(left)
                        }
                    ) { Text("+") }
                }
            }
            HorizontalDivider(color = GaldavioColors.borderSubtle)
            // Taking side.
            Text(
                "Taking instead",
                color = GaldavioColors.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            taking.value.forEachIndexed { i, (p, q) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(p.name, fontSize = 14.sp)
                        Text(
                            formatIndianCurrencyDecimal(p.retailSellingPrice) + " each" +
                                if (p.trackInventory) " · " +
                                formatQuantity(p.currentStock) + " in stock" else "",
                            color = GaldavioColors.textTertiary,
                            fontSize = 12.sp
                        )
                    }
                    // At one unit or less the row is removed by index instead of going to zero or
                    // below. For example, a row at 0.5 disappears on minus.
                    IconButton(onClick = {
                        taking.value = if (q <= 1.0) {
                            taking.value.filterIndexed { j, _ -> j != i }
                        } else taking.value.toMutableList().also { it[i] = p to (q - 1) }
                    }) { Text("-") }
                    Text(formatQuantity(q), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // Each row is replaced by its index i in a copied list. The list order stays
                    // stable because only picking appends.
                    IconButton(onClick = {
                        taking.value = taking.value.toMutableList().also { it[i] = p to (q + 1) }
                    }) { Text("+") }
                }
            }
            TextButton(onClick = { picking = true }) { Text("Add item") }
            HorizontalDivider(color = GaldavioColors.borderSubtle)
            Row(verticalAlignment = Alignment.Top) {
                // These totals are the raw sums computed above. The note further down says the
                // saved bill may differ because of offers and rounding.
                Text("Coming back", modifier = Modifier.weight(1f), fontSize = 14.sp)
                Text(formatIndianCurrencyDecimal(backValue), fontSize = 14.sp)
            }
            Row(verticalAlignment = Alignment.Top) {
                Text("Taking", modifier = Modifier.weight(1f), fontSize = 14.sp)
                Text(formatIndianCurrencyDecimal(newValue), fontSize = 14.sp)
            }
            val summary = when {
                // A dead band of ±0.5 around zero counts as even. For example, a diff of 0.3 shows
                // "Even exchange" and hides the payment-mode chips.
                diff > 0.5 -> "They pay about " + formatIndianCurrencyDecimal(diff)
                diff < -0.5 -> "Give back about " +
                    formatIndianCurrencyDecimal(-diff) + " in cash or off their unpaid bill"
                else -> "Even exchange"
            }
            Text(summary, color = GaldavioColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            if (diff > 0.5) {
                // The chips appear only when the customer pays, but payMode is passed to exchange
                // in every case and stays "CASH" unless changed.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    listOf("CASH" to "Cash", "UPI" to "UPI", "CARD" to "Card").forEach { (m, l) ->
                        FilterChip(selected = payMode == m, onClick = { payMode = m }, label = { Text(l) })
                    }
                }
            }
            Text(
                "The exact amount comes from the bill (offers and rounding).",
                color = GaldavioColors.textTertiary,
                fontSize = 11.sp
            )
            ErrorLine(error)
            GaldavioDialogActions(
                onCancel = { closeExchange(viewModel) },
                primaryText = if (busy) "Saving…" else "Exchange",
                primaryEnabled = !busy && backValue > 0.0 && taking.value.isNotEmpty(),
                onPrimary = {
                    busy = true; error = null
                    viewModel.exchange(back.toMap(), taking.value, payMode) { newId, err ->
                        busy = false
                        // Submitting is enabled only when something is coming back, something is
                        // being taken and no save is in flight. The callback clears busy and then
                        // either hands the new id to onDone or shows err.
                        if (newId != null) onDone(newId) else error = err
                    }
                }
            )
        }
    )
}
