/*
 * Shows the year-end closing screen for the year picked from a row of chips, driven entirely by
 * the state held in YearEndViewModel. The view asks the model to load once, then renders its plan.
 * A closed year shows a summary and, for the owner, a reopen button; an open year shows problems,
 * totals, partner shares and a close button. The two confirmation dialogs at the end are switched
 * by local flags, and only their confirm buttons call vm.close() or vm.reopen(). Share edits go
 * into vm.shares, and vm.preview() is offered once they reach 100%.
 */
package com.galdavio.pos.ui.accounts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.ui.components.GaldavioAlertDialog
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import kotlin.math.abs

/**
 * Callers pass abs() of signed amounts wherever the sign is spelled out in words as Profit/Loss or
 * Cr/Dr.
 */
private fun rs(v: Double): String = formatIndianCurrencyDecimal(v)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun YearEndView(role: String, vm: YearEndViewModel = viewModel()) {
    // Keyed on Unit, so load runs once when the view enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    // An exact match only: any other role string, including a different case, hides both the close
    // and reopen buttons.
    val owner = role == "OWNER"
    // These flags only open the dialogs below; they live across recomposition but are lost if the
    // view leaves composition.
    var confirm by remember { mutableStateOf(false) }
    var reopening by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "The new year starts by itself on 1 April; last year stays open for late entries. " +
                "Close a year once its books are final: income and expense ledgers go to zero, " +
                "closing stock is carried forward and the profit or loss moves to capital.",
            color = GaldavioColors.textSecondary, fontSize = 13.sp, lineHeight = 18.sp,
        )

        vm.message?.let { Text(it, color = GaldavioColors.successGreen, fontSize = 13.sp) }
        vm.error?.let { Text(it, color = GaldavioColors.dangerRed, fontSize = 13.sp) }

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Clicking a chip clears the success message before switching, so it does not carry
            // over to another year; vm.error is left as it is.
            vm.years.forEach { y ->
                FilterChip(
                    selected = y.label == vm.selected,
                    onClick = { vm.message = null; vm.select(y.label) },
                    label = { Text(y.label) },
                )
            }
        }

        // Nothing below the chips is drawn until the model has a plan.
        vm.plan?.let { plan ->
            val y = plan.year
            Text(
                "${plan.label}: ${plan.start} to ${plan.end}",
                color = GaldavioColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            )

            // A plan whose year is null is treated as open, the same as any status other than
            // "CLOSED".
            if (y != null && y.status == "CLOSED") {
                // A null netProfit is shown as "Profit of" zero, since the null falls back to 0.0
                // before the sign test.
                Text(
                    "Closed${y.closedBy?.let { " by $it" } ?: ""}${y.closingVoucher?.let { " (journal $it)" } ?: ""}. " +
                        "${if ((y.netProfit ?: 0.0) >= 0) "Profit" else "Loss"} of ${rs(abs(y.netProfit ?: 0.0))} moved to capital.",
                    color = GaldavioColors.textPrimary, fontSize = 14.sp,
                )
                Text(
                    "The next year's opening balances are its trial balance on its first day.",
                    color = GaldavioColors.textTertiary, fontSize = 12.sp,
                )
                if (owner) {
                    OutlinedButton(onClick = { reopening = true }, enabled = !vm.busy) {
                        Text("Reopen ${plan.label}")
                    }
                }
                // Leaves the let block early, so a closed year shows none of the problems, totals,
                // share inputs or close button below.
                return@let
            }

            plan.problems.forEach {
                Text(it, color = GaldavioColors.warningAmber, fontSize = 13.sp)
            }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = GaldavioColors.surfaceVariant,
            ) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Line(
                        if (plan.netProfit >= 0) "Profit to move to capital" else "Loss to move to capital",
                        rs(kotlin.math.abs(plan.netProfit)), emphasis = true,
                    )
                    Line("Closing stock carried forward", rs(plan.closingStock))
                    Line("Income and expense ledgers closed", "${plan.ledgers.size}")
                }
            }

            plan.notes.forEach { Text(it, color = GaldavioColors.textSecondary, fontSize = 12.sp) }

            // The share inputs are skipped when there is only one capital ledger or the net profit
            // is exactly zero.
            if (plan.capitalLedgers.size > 1 && plan.netProfit != 0.0) {
                Text("Share between partners (%)", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // vm.shares stays null until the first edit, so the defaults come from each
                // ledger's percent in plan.capital, or blank if it has no row. Each edit stores
                // the whole map plus the changed entry, which keeps the defaults of fields that
                // were never touched.
                val current = vm.shares ?: plan.capitalLedgers.associate { l ->
                    l.id to (plan.capital.firstOrNull { it.ledgerId == l.id }?.percent?.plainPct() ?: "")
                }
                plan.capitalLedgers.forEach { l ->
                    NumberField(
                        current[l.id] ?: "", { vm.shares = current + (l.id to it) },
                        l.name, Modifier.fillMaxWidth(),
                    )
                }
                // Blank or non-numeric fields count as 0. The 0.005 tolerance lets 33.33 + 33.33 +
                // 33.34 pass, while three fields of 33.33 sum to 99.99 and fail.
                val total = current.values.sumOf { it.toDoubleOrNull() ?: 0.0 }
                val exact = kotlin.math.abs(total - 100.0) < 0.005
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (exact) "Adds up to 100%" else "Adds up to ${total.plainPct()}%; must make 100%",
                        color = if (exact) GaldavioColors.textTertiary else GaldavioColors.dangerRed,
                        fontSize = 12.sp, modifier = Modifier.weight(1f),
                    )
                    // Preview is only enabled once the shares make 100%.
                    TextButton({ vm.preview() }, enabled = exact) {
                        Text("Preview")
                    }
                }
            }

            // These rows come from the plan itself, so they stay as they are until the model
            // supplies a new plan, whatever the fields above hold.
            plan.capital.forEach { c ->
                Line("${c.ledger} (${c.percent.plainPct()}%)", rs(c.amount))
            }

            if (owner) {
                // The button needs both plan.canClose and an idle model. Any busy state shows
                // "Closing…", not only one caused by closing.
                Button(
                    { confirm = true },
                    enabled = plan.canClose && !vm.busy,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                ) { Text(if (vm.busy) "Closing…" else "Close ${plan.label}") }
            } else {
                Text("Only the owner can close the year.", color = GaldavioColors.textSecondary, fontSize = 13.sp)
            }

            if (plan.ledgers.isNotEmpty()) {
                Text("What gets closed", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                plan.ledgers.forEach { l ->
                    Line(l.ledger, "${rs(abs(l.balance))} ${if (l.balance >= 0) "Cr" else "Dr"}")
                }
            }
        }
    }

    // Reading vm.plan into a local val allows the null check to smart-cast p for use inside the
    // dialog lambdas.
    val p = vm.plan
    if (confirm && p != null) {
        GaldavioAlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text("Close ${p.label}?") },
            text = {
                Text(
                    "${if (p.netProfit >= 0) "Profit" else "Loss"} ${rs(abs(p.netProfit))} goes to capital " +
                        "and ${rs(p.closingStock)} of stock is carried forward. " +
                        "Entries dated in ${p.label} will need the year reopened." +
                        if (p.alreadyLocked) "" else " The books are locked through ${p.end}."
                )
            },
            confirmButton = {
                Button({ confirm = false; vm.close() }) { Text("Close year") }
            },
            dismissButton = {
                TextButton({ confirm = false }) { Text("Cancel") }
            },
        )
    }

    // The title uses vm.selected, not the plan label, because this dialog sits outside the plan
    // block.
    if (reopening) {
        // Remembered only while the dialog is shown, so each reopen starts with an empty reason.
        var reason by remember { mutableStateOf("") }
        GaldavioAlertDialog(
            onDismissRequest = { reopening = false },
            title = { Text("Reopen ${vm.selected}?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "The closing entry is undone on the same date. Add the late entries, then close it again.",
                        fontSize = 13.sp,
                    )
                    TextLine(reason, { reason = it }, "Why (kept in the audit log)")
                }
            },
            confirmButton = {
                Button(
                    { reopening = false; vm.reopen(reason.trim()) },
                    enabled = reason.isNotBlank(),
                ) { Text("Reopen") }
            },
            dismissButton = {
                TextButton({ reopening = false }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Puts the label on the left, taking all spare width through weight, and pushes the value to the
 * right edge; emphasis raises the value to 16sp semibold.
 */
@Composable
private fun Line(label: String, value: String, emphasis: Boolean = false) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = GaldavioColors.textSecondary, fontSize = 13.sp,
            modifier = Modifier.weight(1f))
        Text(
            value,
            color = GaldavioColors.textPrimary,
            fontSize = if (emphasis) 16.sp else 14.sp,
            fontWeight = if (emphasis) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * Drops the ".0" from whole numbers, so 50.0 gives "50" while 33.5 stays "33.5". toLong() is
 * reached only when the fraction is zero, so no digits are cut off.
 */
private fun Double.plainPct(): String =
    if (this % 1.0 == 0.0) toLong().toString() else toString()
