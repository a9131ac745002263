/*
 * Shows the shortage rows held by ShortagesViewModel as cards. It loads them when the screen
 * enters composition and again on each tap of the refresh button. Each card's buttons only record
 * the chosen row in one of two local state holders, and a non-null holder opens its confirmation
 * dialog. Confirming clears the holder first and then calls viewModel.charge or viewModel.keep
 * with that row. The charge wording depends on cashierHasStaffRecord, and the card and the dialog
 * derive it the same way.
 */
package com.galdavio.pos.ui.counters

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.data.remote.ShortageDto
import com.galdavio.pos.ui.components.EmptyHint
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.GaldavioAlertDialog
import com.galdavio.pos.ui.components.MoneyText
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatServerTime

/** Shortages: closes that came up short. Settle each — charge it to the cashier's pay, or
 * keep it as the shop's loss. It stays listed until settled. */
@Composable
fun ShortagesScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ShortagesViewModel = viewModel(),
) {
    // The row pending a charge-confirmation dialog.
    var chargeConfirm by remember { mutableStateOf<ShortageDto?>(null) }
    // The row pending a "keep as the shop's loss" confirmation.
    var keepConfirm by remember { mutableStateOf<ShortageDto?>(null) }

    // The Unit key runs this once when the screen enters composition, not on every recomposition,
    // so later reloads come only from the refresh button.
    LaunchedEffect(Unit) { viewModel.load() }
    // The callback sets message back to null, so a message the toast has handled is cleared from
    // the view model.
    ToastOn(viewModel.message) { viewModel.message = null }

    Column(modifier = modifier.fillMaxSize().background(GaldavioColors.background)) {
        ScreenHeader(
            title = "Cash shortages",
            onBack = onBack,
            loading = viewModel.loading,
            actions = {
                IconButton(onClick = { viewModel.load() }) {
                    Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
                }
            },
        )

        Column(modifier = pageInsets(Modifier.fillMaxSize())) {
            ErrorLine(viewModel.error)
            // Nothing shows in the list area while rows is empty and loaded is false, so no empty
            // hint appears before the first load has finished.
            if (viewModel.rows.isEmpty()) {
                if (viewModel.loaded) EmptyHint("No shortages to settle.", "A close that comes up short shows here until you settle it.")
            } else {
                LazyColumn(
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying by shiftId keeps each card tied to its row when rows change after a
                    // settle or reload; Compose requires these keys to be unique within the list.
                    items(viewModel.rows, key = { it.shiftId }) { row ->
                        ShortageCard(
                            row = row,
                            onCharge = { chargeConfirm = row },
                            onKeep = { keepConfirm = row },
                        )
                    }
                }
            }
        }
    }

    // Confirm before charging the shortage to the cashier's pay.
    chargeConfirm?.let { row ->
        val who = row.cashier.orEmpty().ifBlank { "the cashier" }
        // Comparing with true treats a null flag as not linked, so a row without the flag gets the
        // "add as staff" title, text and button.
        val linked = row.cashierHasStaffRecord == true
        // Confirm sets chargeConfirm to null before calling charge, so the dialog closes at once;
        // a null short is shown as inr(0.0) in the title and body.
        GaldavioAlertDialog(
            onDismissRequest = { chargeConfirm = null },
            title = {
                Text(
                    if (linked) "Charge ${inr(row.short ?: 0.0)} to $who?"
                    else "Add $who as staff and charge?",
                    color = GaldavioColors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Text(
                    if (linked) "It's recovered from their pay."
                    else "$who will be added to Staff pay (no salary set yet) and ${inr(row.short ?: 0.0)} will be recovered from their pay.",
                    color = GaldavioColors.textSecondary,
                    fontSize = 13.sp,
                )
            },
            confirmButton = {
                Button(
                    onClick = { chargeConfirm = null; viewModel.charge(row) },
                    shape = RoundedCornerShape(10.dp),
                ) { Text(if (linked) "Charge to pay" else "Add & charge") }
            },
            dismissButton = {
                TextButton(onClick = { chargeConfirm = null }) { Text("Cancel") }
            },
        )
    }

    // Confirm keeping the shortage as the shop's loss.
    keepConfirm?.let { row ->
        GaldavioAlertDialog(
            onDismissRequest = { keepConfirm = null },
            title = {
                Text(
                    "Keep ${inr(row.short ?: 0.0)} as the shop's loss?",
                    color = GaldavioColors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            },
            confirmButton = {
                Button(
                    onClick = { keepConfirm = null; viewModel.keep(row) },
                    shape = RoundedCornerShape(10.dp),
                ) { Text("Keep as loss") }
            },
            dismissButton = {
                TextButton(onClick = { keepConfirm = null }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Draws one shortage with its counter and cashier, close time and amount. It always shows a "Keep
 * as shop's loss" button and, unless canCharge is false, a charge button. Both buttons only call
 * the lambdas passed in, so nothing is settled until the screen's dialog is confirmed.
 */
@Composable
private fun ShortageCard(row: ShortageDto, onCharge: () -> Unit, onKeep: () -> Unit) {
    // A null or blank cashier becomes "the cashier", the same fallback the charge dialog uses, so
    // the card and the dialog name the same person.
    val who = row.cashier.orEmpty().ifBlank { "the cashier" }
    val linked = row.cashierHasStaffRecord == true
    Panel {
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Blank parts are dropped before joining: counter "2" with a blank cashier gives
                // "2", and with cashier "Ravi" it gives "2 · Ravi". If both are blank, the title
                // is "Counter".
                Text(
                    listOf(row.counter.orEmpty(), row.cashier.orEmpty())
                        .filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "Counter" },
                    color = GaldavioColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    formatServerTime(row.closed, "d MMM, h:mm a"),
                    color = GaldavioColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
            // A null short is shown as 0.0 in the danger colour.
            MoneyText(row.short ?: 0.0, color = GaldavioColors.dangerRed, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(4.dp))
        // Only an explicit false hides the charge button; null and true both show it.
        if (row.canCharge == false) {
            Text("Your own shift — the shop bears it.", color = GaldavioColors.textSecondary, fontSize = 13.sp)
        } else {
            Button(
                onClick = onCharge,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
            ) {
                Text(if (linked) "Charge to $who's pay" else "Add $who as staff & charge to pay")
            }
        }
        // The keep button is shown on every card, including ones where charging is not offered.
        OutlinedButton(
            onClick = onKeep,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
        ) { Text("Keep as shop's loss") }
    }
}
