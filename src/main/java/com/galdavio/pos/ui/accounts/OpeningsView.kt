/*
 * Opening balances as a full-screen dialog over Accounts: cash, bank and stock, the cash places and
 * bank accounts, and what each customer owes and each supplier is owed (with the bills behind it).
 * Everything is OpeningsViewModel's form; Save sends it and shows what the server kept.
 */
package com.galdavio.pos.ui.accounts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.ui.components.DateField
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.Figure
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * With the default, viewModel() returns the instance held by the caller's ViewModelStoreOwner.
 * Reopening the dialog under the same owner gets the same form state, and load() runs again on
 * each opening.
 */
@Composable
internal fun OpeningsView(onDismiss: () -> Unit, vm: OpeningsViewModel = viewModel()) {
    val s by vm.state.collectAsState()
    // The success note lives only in this composition. It is cleared before each save and set only
    // by the callback handed to save.
    var saved by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, this runs once each time the dialog enters composition, not on recomposition.
    LaunchedEffect(Unit) { vm.load() }
    // Turning off the platform default width and decorFitsSystemWindows lets the Surface below
    // fill the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(Modifier.fillMaxSize(), color = GaldavioColors.background) {
            // The form is one scrolling column, not a lazy list, so every row is composed at once.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Opening balances", Modifier.weight(1f), color = GaldavioColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    TextButton(onClick = onDismiss) { Text("Close") }
                }
                if (s.loading) Text("Loading…", color = GaldavioColors.textSecondary)
                if (s.locked) Text("The books are locked, so the openings can't change.", color = GaldavioColors.warningAmber, fontSize = 13.sp)
                saved?.let { Text(it, color = GaldavioColors.successGreen, fontSize = 13.sp) }
                NumberField(s.cash, vm::setCash, "Cash in hand", Modifier.fillMaxWidth())
                NumberField(s.bank, vm::setBank, "Money in the bank", Modifier.fillMaxWidth())
                TextLine(s.upiId, vm::setUpi, "Bank's UPI id", Modifier.fillMaxWidth())
                Row(verticalAlignment = Alignment.CenterVertically) {
                    NumberField(s.stock, vm::setStock, "Stock value", Modifier.weight(1f))
                    // The shortcut is offered only when stockEstimate is above zero.
                    if (s.stockEstimate > 0) TextButton(onClick = { vm.useStockEstimate() }) { Text("Use ${money(s.stockEstimate)} from items") }
                }

                SectionTitle("Cash places and bank accounts")
                // Rows flagged remove are skipped but keep their place. i is therefore the
                // position in s.accounts as a whole, which is what updateAccount and removeAccount
                // receive.
                s.accounts.forEachIndexed { i, a ->
                    if (!a.remove) Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Every edit sends a copy of the row with one field changed. A kind of
                        // "BANK" gives the bank label, and any other kind is labelled a cash
                        // place.
                        TextLine(a.name, { vm.updateAccount(i, a.copy(name = it)) }, if (a.kind == "BANK") "Bank account" else "Cash place", Modifier.weight(2f))
                        NumberField(a.opening, { vm.updateAccount(i, a.copy(opening = it)) }, "Opening", Modifier.weight(1f))
                        IconButton(onClick = { vm.removeAccount(i) }) { Icon(Icons.Default.Close, contentDescription = "Remove") }
                    }
                }
                Row {
                    TextButton(onClick = { vm.addAccount("CASH") }) { Text("Add cash place") }
                    TextButton(onClick = { vm.addAccount("BANK") }) { Text("Add bank account") }
                }

                // One block serves both sides. The boolean picks the list and is passed into every
                // call, so the view model knows which side an index belongs to. Customers are
                // drawn first.
                listOf(false to "Customers who owe you", true to "Suppliers you owe").forEach { (suppliers, title) ->
                    SectionTitle(title)
                    (if (suppliers) s.suppliers else s.customers).forEachIndexed { i, p ->
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            TextLine(p.name, { vm.updateParty(suppliers, i, p.copy(name = it)) }, "Name", Modifier.weight(2f))
                            TextLine(p.phone, { vm.updateParty(suppliers, i, p.copy(phone = it)) }, "Phone", Modifier.weight(1f))
                            NumberField(p.amount, { vm.updateParty(suppliers, i, p.copy(amount = it)) }, "Amount", Modifier.weight(1f))
                            IconButton(onClick = { vm.removeParty(suppliers, i) }) { Icon(Icons.Default.Close, contentDescription = "Remove") }
                        }
                        // Bills are addressed by the party's index i and the bill's index j within
                        // that party.
                        p.bills.forEachIndexed { j, b ->
                            Row(Modifier.padding(start = 24.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                TextLine(b.number, { vm.updateOpeningBill(suppliers, i, j, b.copy(number = it)) }, "Bill no.", Modifier.weight(1f))
                                DateField("Date", b.date, { vm.updateOpeningBill(suppliers, i, j, b.copy(date = it)) }, Modifier.weight(1f))
                                NumberField(b.amount, { vm.updateOpeningBill(suppliers, i, j, b.copy(amount = it)) }, "Due", Modifier.weight(1f))
                            }
                        }
                        TextButton(onClick = { vm.addOpeningBill(suppliers, i) }, Modifier.padding(start = 16.dp)) { Text("Add a bill") }
                    }
                    // The label matches the side: the supplier section adds a supplier and the
                    // customer section adds a customer.
                    TextButton(onClick = { vm.addParty(suppliers) }) { Text(if (suppliers) "Add supplier" else "Add customer") }
                }

                Figure("What you have", money(s.have))
                Figure("What you owe", money(s.owe))
                Figure("Your capital", money(s.capital), bold = true)
                ErrorLine(s.error)
                // Clearing saved first means a failed save does not leave an earlier success note
                // on screen. Save stays disabled while a save or a load is running, so the form
                // can't be sent twice or before it has loaded.
                Button(
                    onClick = { saved = null; vm.save { saved = "Opening balances saved." } },
                    enabled = !s.saving && !s.loading,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (s.saving) "Saving…" else "Save") }
            }
        }
    }
}
