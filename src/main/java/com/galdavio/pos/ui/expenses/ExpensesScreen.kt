/*
 * Shows the saved expenses and a dialog for adding one, with loading, errors, messages and saving
 * all going through ExpensesViewModel. The screen loads once on entry and again from the refresh
 * button, then lists vm.rows as cards. The form keeps its own field state and hands only a
 * two-decimal amount string, the chosen accounts and text fields to vm.save, together with the
 * dialog's close callback. The screen's `adding` flag decides whether the form is shown, and the
 * form reads vm.saving and vm.formError to lock itself and show a save failure.
 */
package com.galdavio.pos.ui.expenses

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.galdavio.pos.ui.components.AccountField
import com.galdavio.pos.ui.components.AccountPickStore
import com.galdavio.pos.ui.components.CardRow
import com.galdavio.pos.ui.components.DateField
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.EmptyHint
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

import java.time.LocalDate
import java.util.Locale

/**
 * Amounts above this mark the amount field as an error and disable Save; the 13-character input
 * cap still allows e.g. "99999999999", which exceeds it.
 */
private const val MAX_EXPENSE = 9_999_999_999.0
/**
 * Shown in the expense account field while no account is picked (account stays null).
 */
private const val PETTY = "Petty & miscellaneous expenses"

@Composable
fun ExpensesScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ExpensesViewModel = viewModel(),
) {
    // Keyed on Unit, so load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    // The callback sets message back to null once ToastOn has used it.
    ToastOn(viewModel.message) { viewModel.message = null }

    // Plain remember, so an open dialog closes if the activity is recreated.
    var adding by remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(GaldavioColors.background),
    ) {
        ScreenHeader(title = "Expenses", onBack = onBack, loading = viewModel.loading) {
            IconButton(onClick = { viewModel.load() }) { Icon(Icons.Filled.Refresh, contentDescription = "Refresh") }
        }

        Column(modifier = Modifier.fillMaxSize().pageInsets()) {
            ErrorLine(viewModel.error)

            // Clears an earlier save error before opening, so a fresh form does not show the last
            // attempt's failure.
            Button(
                onClick = {
                    viewModel.formError = null
                    adding = true
                },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp).height(48.dp),
                shape = RoundedCornerShape(10.dp),
            ) { Text("Add an expense") }

            // The empty hint waits for loaded, so a first load in progress shows nothing rather
            // than "No expenses yet".
            if (viewModel.rows.isEmpty()) {
                if (viewModel.loaded) EmptyHint("No expenses yet", "Rent, electricity, wages and tea go here.")
            } else {
                LazyColumn(contentPadding = PaddingValues(vertical = 8.dp)) {
                    // Rows are keyed by id, so ids must be unique; LazyColumn rejects duplicate
                    // keys.
                    items(viewModel.rows, key = { it.id }) { r ->
                        val tail = when {
                            r.paymentMode == "CASH_DRAWER" -> " · cash"
                            !r.creditLedgerName.isNullOrBlank() -> " · ${r.creditLedgerName}"
                            else -> ""
                        }
                        val counter = if (r.counterName.isNullOrBlank()) "" else " · ${r.counterName}"
                        // A UPI row with ledger "Main bank", no counter and payee "Milk supplier"
                        // reads "<date> · UPI · Main bank · Milk supplier".
                        CardRow(
                            title = r.categoryName.orEmpty(),
                            subtitle = "${r.expenseDate} · ${modeLabel(r.paymentMode)}$tail$counter" +
                                (if (r.paidTo.isNullOrBlank()) "" else " · ${r.paidTo}"),
                            trailing = inr(r.amount)
                        )
                    }
                }
            }
        }
    }

    // onDismiss resets adding, which removes the dialog from composition and drops all its field
    // state.
    if (adding) ExpenseForm(viewModel) { adding = false }
}

@Composable
private fun ExpenseForm(vm: ExpensesViewModel, onDismiss: () -> Unit) {
    // Fixed when the dialog opens; as an ISO yyyy-mm-dd string it compares correctly as text in
    // the date callback below.
    val today = remember { LocalDate.now().toString() }
    var day by remember { mutableStateOf(today) }
    var account by remember { mutableStateOf<String?>(null) }
    var amount by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf("CASH_DRAWER") }
    var paidFrom by remember { mutableStateOf<String?>(null) }
    var paidTo by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }

    // Text that does not parse, such as "." or "1.2.3", becomes 0.0, which disables Save instead
    // of showing an error.
    val amt = amount.toDoubleOrNull() ?: 0.0
    val over = amt > MAX_EXPENSE

    // Back or outside taps are ignored while a save is running, so the callback passed to save is
    // still the live one.
    GaldavioDialog(
        title = "New expense",
        onDismiss = { if (!vm.saving) onDismiss() },
        subtitle = "Rent, electricity, wages, tea",
        widthWhenMaxWidth = 480.dp,
        scrollable = true,
    ) {
        // Future dates are ignored
        DateField("Date", day, { if (it <= today) day = it }, modifier = Modifier.fillMaxWidth())

        AccountField(
            label = "Expense account", kinds = "EXPENSE", selectedId = account, onPick = { account = it },
            placeholder = PETTY,
        )

        // Keeps only digits and dots, capped at 13 characters; several dots pass the filter but
        // then parse as 0.0.
        OutlinedTextField(
            value = amount, onValueChange = { v -> amount = v.filter { c -> c.isDigit() || c == '.' }.take(13) },
            label = { Text("Amount (Rs.)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            shape = RoundedCornerShape(10.dp),
            isError = over,
            supportingText = if (over) { { Text("Too large") } } else null,
        )

        Text("Paid from", color = GaldavioColors.textSecondary, fontSize = 12.sp)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Any chip tap clears paidFrom, so an account picked under one mode is not sent with
            // another.
            listOf("CASH_DRAWER" to "Cash", "UPI" to "UPI", "BANK_TRANSFER" to "Bank").forEach { (k, lab) ->
                FilterChip(selected = mode == k, onClick = { mode = k; paidFrom = null }, label = { Text(lab) })
            }
        }
        // Cash needs no source account; other modes may pick a CASH or BANK account, and leaving
        // it null means the usual account.
        if (mode == "CASH_DRAWER") {
            Text("Comes out of the cash drawer of this counter.", color = GaldavioColors.textTertiary, fontSize = 12.sp)
        } else {
            AccountField(
                label = "Paid from account", kinds = "CASH,BANK", selectedId = paidFrom, onPick = { paidFrom = it },
                placeholder = "Usual account",
            )
        }

        OutlinedTextField(
            value = paidTo, onValueChange = { paidTo = it },
            label = { Text("Paid to / supplier (optional)") }, singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
        )

        OutlinedTextField(
            value = notes, onValueChange = { notes = it },
            label = { Text("Notes (optional)") }, singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
        )
        vm.formError?.let { Text(it, color = GaldavioColors.dangerRed, fontSize = 13.sp) }

        // Save needs a positive amount within the limit and no save in progress; the dialog only
        // closes if save calls onDismiss.
        GaldavioDialogActions(onDismiss,
            if (vm.saving) "Saving…" else "Save",
            {
                // The name comes from the cached EXPENSE accounts; with no cache entry or no
                // picked account it is null.
                val dto = AccountPickStore.cache["EXPENSE"]
                val name = dto?.accounts?.firstOrNull { it.id == account }?.name
                // Locale.US keeps a dot as the decimal separator on any device, so "12.5" is sent
                // as "12.50".
                vm.save(account, name, "%.2f".format(Locale.US, amt), mode, paidFrom, paidTo, day, notes, onDismiss)
            },
            enabled = !vm.saving && amt > 0 && !over
        )
    }
}

/**
 * Known codes get readable labels; any other code is shown as stored, and null becomes empty.
 */
private fun modeLabel(m: String?): String = when (m) {
    "CASH_DRAWER" -> "Cash from the drawer"
    "UPI" -> "UPI"
    "BANK_TRANSFER" -> "Bank transfer"
    else -> m ?: ""
}
