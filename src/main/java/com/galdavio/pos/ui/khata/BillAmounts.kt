/*
 * Renders how a payment total is split across open bills. rememberBillAmounts holds one
 * BillAmountsState per bill list and refills it from the total while its manual flag is off.
 * BillAmountsBox reads that same state to draw a field per bill, Fill and Clear actions, and a
 * summary. Field changes go through the state's edit, and against() is summed again on each
 * recomposition for the summary.
 */
package com.galdavio.pos.ui.khata

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.OpenBillDto
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

/** Keeps the per-bill amounts for [bills]; auto-fills them to [total] until the user edits one. */
@Composable
fun rememberBillAmounts(bills: List<OpenBillDto>, total: Double): BillAmountsState {
    // Keyed on bills, so a new bill list starts a fresh state and drops any amounts typed against
    // the old one.
    val st = remember(bills) { BillAmountsState(bills) }
    // Reruns whenever total or the manual flag changes, so a new total refills the fields only
    // while manual is false.
    LaunchedEffect(st, total, st.manual) { if (!st.manual) st.fill(total) }
    return st
}

/**
 * One amount field per bill, with the sum against the bills and the rest shown as [keptLabel],
 * or a warning when the bills add up to more than [total].
 */
@Composable
fun BillAmountsBox(st: BillAmountsState, total: Double, keptLabel: String = "kept as advance") {
    // With no bills, nothing is drawn at all, not even the summary.
    if (st.bills.isEmpty()) return
    val against = st.against()
    // The small margin keeps floating-point sums from raising a false warning. With total 100.0, a
    // sum of 100.003 is not over, but 100.01 is.
    val over = against > total + 0.004
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Against bills", color = GaldavioColors.textPrimary, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Turning manual off lets the effect above go back to auto-filling, and fill runs at
            // once as well.
            TextButton(onClick = { st.manual = false; st.fill(total) }) { Text("Fill") }
            TextButton(onClick = st::clear) { Text("Clear") }
        }
        st.bills.forEach { b ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(b.number, color = GaldavioColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Text("${AccountDates.short(b.date)} · due ${formatIndianCurrencyDecimal(b.outstanding)}",
                        color = GaldavioColors.textSecondary, fontSize = 12.sp)
                }
                OutlinedTextField(
                    value = st.amts[b.billId].orEmpty(),
                    onValueChange = { st.edit(b, it) },
                    placeholder = { Text("0") },
                    prefix = { Text("₹") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.width(130.dp),
                )
            }
        }
        // Over the total, the excess is shown. Otherwise the remainder is shown, so total 500 with
        // 350 against bills reads 150 with keptLabel.
        if (over) Text("The bills add up to ${formatIndianCurrencyDecimal(against - total)} more than ${formatIndianCurrencyDecimal(total)}.",
            color = GaldavioColors.dangerRed, fontSize = 13.sp)
        else Text("${formatIndianCurrencyDecimal(against)} against bills · ${formatIndianCurrencyDecimal(total - against)} $keptLabel",
            color = GaldavioColors.textSecondary, fontSize = 13.sp)
    }
}
