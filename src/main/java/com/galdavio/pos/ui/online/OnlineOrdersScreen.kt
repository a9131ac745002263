/*
 * Shows the shop's online orders in three tabs and lets staff move each order through its stages,
 * bill it, change it or cancel it. The screen asks the view model to reload every 20 seconds, and
 * again whenever `OnlineWatch.waiting` changes. Each tab filters the view model's `open` or `done`
 * lists. Every order is drawn by `OrderCard`, whose buttons call the view model's `advance`,
 * `bill`, `change` and `cancel`. Owners and managers can open the online shop settings, which
 * replace the list until their back action clears the flag.
 */
package com.galdavio.pos.ui.online

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.data.remote.SalesOrderDto
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.ScreenTabs
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

// ── Online orders ──────────────────────────────────────────────────────
// Orders placed on the shop's online page: new ones, those being packed,
// and finished ones.

private val STAGES = mapOf("NEW" to "New", "ACCEPTED" to "Accepted",
    "READY" to "Ready for pickup", "OUT" to "Out for delivery")

/**
 * Top-level online orders screen; `counterId` is passed through to billing, and `role` decides
 * whether shop settings can be edited.
 */
@androidx.compose.runtime.Composable
fun OnlineOrdersScreen(
    viewModel: OnlineOrdersViewModel,
    counterId: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    role: String = "CASHIER",
) {
    // Only OWNER or MANAGER match; any other role string, including the default CASHIER, hides the
    // edit button and shows the "ask the owner" hint instead.
    val canEditOnline = role == "OWNER" || role == "MANAGER"
    var tab by remember { mutableIntStateOf(0) } // 0 new, 1 active, 2 finished
    var editingOnline by remember { mutableStateOf(false) }

    // Sub-screen: the online shop settings. The orders list stays the home.
    if (editingOnline) {
        // This BackHandler exists only while the settings are shown, so system back returns to the
        // list rather than calling `onBack`.
        BackHandler { editingOnline = false }
        val shopVm: OnlineShopViewModel = viewModel()
        OnlineShopSettings(vm = shopVm, onBack = { editingOnline = false })
        // Returning early drops the polling effects below from composition, so polling stops while
        // the settings are open and restarts with an immediate load on return.
        return
    }

    // Poll quietly.
    LaunchedEffect(Unit) { while (true) { viewModel.load(); kotlinx.coroutines.delay(20000) } }
    // A fresh push arrived: answer instantly instead of waiting for the next poll.
    val pushAge = OnlineWatch.waiting
    // Keyed on the push value, so it runs once on entry and again each time that value changes; on
    // entry this adds a second load alongside the poll loop's first.
    LaunchedEffect(pushAge) { viewModel.load() }
    // Delegates to the view model's `message` property, so clearing the toast writes null back
    // there and the same message is not shown again.
    var toast by viewModel::message
    ToastOn(toast) { toast = null }
    val context = LocalContext.current

    // Tab 0 shows open orders at stage NEW, tab 1 shows open orders at any other stage, and any
    // other tab value shows `done`.
    val list = when (tab) { 0 -> viewModel.open.filter { it.stage == "NEW" }
        1 -> viewModel.open.filter { it.stage != "NEW" }; else -> viewModel.done }

    Column(modifier.fillMaxSize().background(GaldavioColors.background)) {
        ScreenHeader("Online orders", onBack = onBack, loading = viewModel.loading,
            actions = {
                if (canEditOnline) TextButton(onClick = { editingOnline = true }) { Text("Edit online shop") }
            })
        ScreenTabs(listOf("New", "Being packed", "Finished"), tab, onTab = { tab = it })

        LazyColumn(pageInsets(Modifier.fillMaxSize()), contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                // The item is always emitted, but it is empty when there is no error.
                viewModel.lastError?.let { last ->
                    Column {
                        Text("Last online check failed", color = GaldavioColors.textPrimary, fontWeight = FontWeight.SemiBold)
                        // Long error texts are cut to their first 240 characters.
                        Text(last.take(240), color = GaldavioColors.textSecondary, fontSize = 11.sp)
                    }
                }
            }
            if (!OnlineWatch.enabled) item {
                Column {
                    Text("Online order watch is off", color = GaldavioColors.textPrimary, fontWeight = FontWeight.SemiBold)
                    Text(
                        if (canEditOnline) "Set it up from the online shop settings."
                        else "Ask the owner to set it up.",
                        color = GaldavioColors.textSecondary, fontSize = 12.sp,
                    )
                }
            }
            // The dashboard row appears only when a link is set, and it opens the link with an
            // ACTION_VIEW intent.
            OnlineWatch.link?.let { link ->
                item {
                    TextButton(
                        onClick = {
                            context.startActivity(
                                android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(link)))
                        },
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(0.dp),
                    ) { Text("Open dashboard") }
                }
            }
            // The empty message is shown only when no load is running, so it does not appear while
            // a load is still in progress.
            if (list.isEmpty() && !viewModel.loading) item {
                Column {
                    Text("No online orders yet", color = GaldavioColors.textSecondary)
                    if (tab == 0) {
                        Text("New orders show up here as soon as they are placed.", color = GaldavioColors.textSecondary, fontSize = 12.sp)
                        // Jumps straight to the "Being packed" tab.
                        TextButton(onClick = { tab = 1 }, contentPadding = androidx.compose.foundation.layout.PaddingValues(0.dp)) { Text("Being packed") }
                    }
                }
            }
            // Keying rows by order id keeps each card's remembered dialog flags with its order as
            // the list changes; ids must be unique within a tab, because LazyColumn rejects
            // duplicate keys.
            items(list, key = { it.id }) { o -> OrderCard(o, viewModel, counterId) }
        }
    }
}

/**
 * Card for one order: header, stage line, contact, address, notes, item lines, total, and, for
 * open orders, the action buttons and their dialogs.
 */
@OptIn(ExperimentalLayoutApi::class)
@androidx.compose.runtime.Composable
private fun OrderCard(o: SalesOrderDto, vm: OnlineOrdersViewModel, counterId: String) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // Only OPEN or PARTIAL orders show a stage label and action buttons.
    val open = o.status == "OPEN" || o.status == "PARTIAL"
    val isDelivery = o.fulfilment == "DELIVERY"
    var changing by remember { mutableStateOf(false) }
    var confirmCancel by remember { mutableStateOf(false) }

    Panel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Falls back to the party name when no contact name is set.
            Text(o.contactName ?: o.partyName, color = GaldavioColors.textPrimary,
                fontWeight = FontWeight.SemiBold, fontSize = 16.sp, modifier = Modifier.weight(1f))
            Text(if (isDelivery) "Delivery" else "Pickup",
                color = GaldavioColors.primaryBlue, fontSize = 12.sp)
        }
        // `listOfNotNull` drops a null number or a stage missing from STAGES, e.g. "SO-12" at
        // READY gives "SO-12 · Ready for pickup"; a closed order shows "Cancelled" for status
        // CANCELLED and "Billed" for any other status.
        Text(listOfNotNull(o.number, if (open) STAGES[o.stage] else if (o.status == "CANCELLED") "Cancelled" else "Billed").joinToString(" · "),
            color = GaldavioColors.textSecondary, fontSize = 12.sp)
        o.contactPhone?.let { phone ->
            TextButton(onClick = {
                context.startActivity(android.content.Intent(android.content.Intent.ACTION_DIAL,
                    android.net.Uri.parse("tel:$phone")))
            }, contentPadding = androidx.compose.foundation.layout.PaddingValues(0.dp)) { Text(phone) }
        }
        if (isDelivery) Text("${o.deliveryAddress}, ${o.deliveryPincode}", color = GaldavioColors.textPrimary, fontSize = 13.sp)
        if (o.notes.isNotBlank()) Text("“${o.notes}”", color = GaldavioColors.textSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        // A line named exactly "Delivery charges" is left out of the item list; quantities lose
        // trailing zeros and the dot, so "2.500" shows as "2.5" and "3.000" as "3".
        o.items.filter { it.productName != "Delivery charges" }.forEach { l ->
            Text("${l.quantity.trimEnd('0').trimEnd('.')} ${l.unitName}  ${l.productName}",
                color = GaldavioColors.textPrimary, fontSize = 14.sp)
        }
        // A missing or unparseable total is shown as 0.
        Text("To collect: ${formatIndianCurrencyDecimal(o.estimatedTotal?.toDoubleOrNull() ?: 0.0)}",
            color = GaldavioColors.textPrimary, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 6.dp))

        if (open) {
            FlowRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Stage buttons depend on the stage: NEW gets Confirm; ACCEPTED gets two choices,
                // with `true` passed only for out for delivery; READY or OUT gets the delivered or
                // picked-up button; Bill (always CASH at this counter), Change and Cancel are
                // added for every open order.
                val actions = buildList {
                    if (o.stage == "NEW") add("Confirm" to { vm.advance(o, false) })
                    if (o.stage == "ACCEPTED") {
                        add("Ready for pickup" to { vm.advance(o, false) })
                        add("Out for delivery" to { vm.advance(o, true) })
                    }
                    if (o.stage == "READY" || o.stage == "OUT")
                        add((if (isDelivery) "Mark delivered" else "Mark picked up") to { vm.advance(o, false) })
                    add("Bill" to { vm.bill(o, "CASH", counterId) })
                    add("Change order" to { changing = true })
                    add("Cancel order" to { confirmCancel = true })
                }
                // Every button is disabled while this card's change dialog is open.
                actions.forEach { (label, action) ->
                    OutlinedButton(onClick = action, enabled = !changing,
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = GaldavioColors.textPrimary)) {
                        Text(label, fontSize = 13.sp)
                    }
                }
            }
        }
    }

    // Change-order dialog for this order.
    if (changing) {
        // Saving closes the dialog only when the view model calls the callback passed to `change`;
        // dismissing closes it at once.
        ChangeOrderDialog(o, vm.loading, onSave = { qtys -> vm.change(o, qtys) { changing = false } }) { changing = false }
    }

    if (confirmCancel) {
        // The flag is cleared before `cancel` is called, so the dialog closes immediately whatever
        // the result.
        AlertDialog(onDismissRequest = { confirmCancel = false },
            confirmButton = { TextButton(onClick = { confirmCancel = false; vm.cancel(o) }) { Text("Yes, cancel") } },
            dismissButton = { TextButton(onClick = { confirmCancel = false }) { Text("No") } },
            title = { Text("Cancel order ${o.number}?") },
            text = { Text("${o.contactName ?: o.partyName} will see it's cancelled on their order page. Call them to say why.") })
    }
}
