/*
 * Shows a dialog for recording a GST payment from a settlement plan that the caller supplies along
 * with busy and error state. The body shows one of four things: a spinner while the plan loads, a
 * "nothing payable" message, the numbers of entries already recorded, or a per-head preview of
 * credit set-off and cash to pay. Local state holds the payment date, the paid-from account and
 * the challan number. The Record button passes these to onRecord, and the caller then supplies the
 * new plan, busy flag or error.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.GstHeads4
import com.galdavio.pos.data.remote.GstSettlePlan
import com.galdavio.pos.ui.components.AccountField
import com.galdavio.pos.ui.components.DateField
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import java.time.LocalDate

/**
 * A null amount is shown as zero currency rather than left blank.
 */
private fun inr(v: Double?) = formatIndianCurrencyDecimal(v ?: 0.0)

// The 20th of the month after the period, but never later than today.
private fun defaultPayDate(periodEnd: String): String =
    runCatching {
        // Every month has a 20th, so withDayOfMonth(20) after plusMonths(1) never throws; a
        // periodEnd that is not an ISO date makes parse throw, and getOrDefault then returns
        // today.
        val due = java.time.LocalDate.parse(periodEnd).plusMonths(1).withDayOfMonth(20)
        minOf(due, java.time.LocalDate.now()).toString()
    }.getOrDefault(java.time.LocalDate.now().toString())

@Composable
fun GstSettleDialog(
    plan: GstSettlePlan?,
    busy: Boolean,
    error: String?,
    month: String,
    periodEnd: String,
    onRecord: (String, String?, String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on periodEnd so a different period resets the date, while paidFrom and challan are not
    // keyed and keep their values.
    var date by remember(periodEnd) { mutableStateOf(defaultPayDate(periodEnd)) }
    var paidFrom by remember { mutableStateOf<String?>(null) }
    var challan by remember { mutableStateOf("") }
    val settled = plan?.settled.orEmpty()
    // Amounts at or below 0.004 count as zero, so floating-point residue such as 0.001 does not
    // demand a cash account.
    val cashDue = (plan?.totalCash ?: 0.0) > 0.004
    // True only once a plan has loaded and it has no recorded entries, no credit set-off and no
    // cash due.
    val nothing = plan != null && settled.isEmpty() && plan.setoff.orEmpty().isEmpty() && !cashDue

    GaldavioDialog(
        title = "Record GST payment",
        onDismiss = onDismiss,
        width = 520.dp,
        subtitle = month,
        scrollable = true,
        actions = {
            if (plan != null) Row(
                Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                // Reads "Close" once nothing is left to record, otherwise "Cancel".
                TextButton(onClick = onDismiss) { Text(if (settled.isNotEmpty() || nothing) "Close" else "Cancel") }
                // Hidden once entries are recorded or nothing is payable; disabled while busy or
                // while cash is due and no account is chosen. The challan goes to onRecord as
                // typed, so it is an empty string when left blank.
                if (settled.isEmpty() && !nothing) Button(
                    onClick = { onRecord(date, paidFrom, challan) },
                    enabled = !busy && !(cashDue && paidFrom == null),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = GaldavioColors.primaryBlue),
                ) { Text(if (busy) "Recording…" else "Record payment") }
            }
        },
    ) {
        when {
            // With no plan and not busy, the body shows nothing.
            plan == null -> if (busy) Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = GaldavioColors.primaryBlue)
            }
            nothing -> Text(
                "No tax was payable for this month, so there is nothing to record.",
                color = GaldavioColors.textSecondary, fontSize = 14.sp,
            )
            // An entry with a null number shows as an empty item in the list.
            settled.isNotEmpty() -> Text(
                "Recorded: " + settled.joinToString { it.number ?: "" },
                color = GaldavioColors.textPrimary, fontWeight = FontWeight.SemiBold,
            )
            else -> {
                Text("What will be posted", color = GaldavioColors.textPrimary, fontWeight = FontWeight.SemiBold)
                // Sums set-off amounts per head they paid, with null amounts as zero; two entries
                // paying "cgst" of 100 and 50 give used["cgst"] = 150.
                val used = plan.setoff.orEmpty().groupBy { it.paid }.mapValues { (_, v) -> v.sumOf { it.amount ?: 0.0 } }
                listOf("igst" to "IGST", "cgst" to "CGST", "sgst" to "SGST", "cess" to "Cess").forEach { (h, name) ->
                    val credit = used[h] ?: 0.0
                    val cash = headOf(plan.cash, h)
                    // A head is listed only when its credit or its cash exceeds the 0.004
                    // threshold.
                    if (credit > 0.004 || cash > 0.004) Row(Modifier.fillMaxWidth()) {
                        Text(name, modifier = Modifier.weight(1f), color = GaldavioColors.textSecondary, fontSize = 14.sp)
                        Text("credit ${inr(credit)} · cash ${inr(cash)}", color = GaldavioColors.textPrimary, fontSize = 14.sp)
                    }
                }
                if ((plan.reverseChargeCash ?: 0.0) > 0.004) Row(Modifier.fillMaxWidth()) {
                    Text("Reverse-charge tax in cash", modifier = Modifier.weight(1f), color = GaldavioColors.textSecondary, fontSize = 14.sp)
                    Text(inr(plan.reverseChargeCash), color = GaldavioColors.textPrimary, fontSize = 14.sp)
                }
                Row(Modifier.fillMaxWidth()) {
                    Text("Total cash to pay", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    Text(inr(plan.totalCash), color = GaldavioColors.textPrimary, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // Notes show in every state once a plan with differences has loaded.
        plan?.differences?.takeIf { it.isNotEmpty() }?.let { diffs ->
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = GaldavioColors.warningAmberBg) {
                Column(Modifier.padding(12.dp)) {
                    Text("Notes", color = GaldavioColors.warningAmber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    diffs.forEach { Text("• " + it, color = GaldavioColors.warningAmber, fontSize = 13.sp) }
                }
            }
        }
        if (plan != null && settled.isEmpty() && !nothing) {
            // Dates after today are ignored; comparing strings matches date order for ISO
            // yyyy-MM-dd text such as LocalDate.toString produces.
            DateField("Payment date", date, { if (it <= LocalDate.now().toString()) date = it }, Modifier.fillMaxWidth())
            // The account picker appears only when cash is due, and only cash and bank accounts
            // are offered.
            if (cashDue) AccountField(
                label = "Paid from",
                kinds = "CASH,BANK",
                selectedId = paidFrom, onPick = { paidFrom = it },
                placeholder = "Choose cash or bank",
            )
            // Input is cut to 40 characters.
            OutlinedTextField(
                value = challan, onValueChange = { challan = it.take(40) },
                label = { Text("Challan no. (optional)") },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
        }
        // Any error shows under the form whatever state the body is in.
        error?.let { Text(it, color = GaldavioColors.warningAmber, fontSize = 13.sp) }
    }
}

/**
 * Any name other than cgst, igst or sgst reads cess; a null heads object or a null value gives
 * 0.0.
 */
private fun headOf(h: GstHeads4?, name: String): Double = when (name) {
    "cgst" -> h?.cgst; "igst" -> h?.igst; "sgst" -> h?.sgst; else -> h?.cess
} ?: 0.0
