/*
 * Shows sales orders, purchase orders and challans on three tabs and runs the dialogs that act on
 * them. Lists, loading, error and message state all live in `OrdersViewModel`, and the screen
 * reloads whenever its open-only filter flips. Each dialog is driven by a remembered nullable or
 * boolean holder: setting it opens the dialog, and the dialog's close callback clears it. A
 * ticked-id set is shared by the sales-order and challan tabs for bulk billing and printing, and
 * changing tab clears it. Small helpers map status codes to shop words and colours and list order
 * lines with how much is done.
 */
package com.galdavio.pos.ui.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.remote.BillManyDto
import com.galdavio.pos.data.remote.ChallanDto
import com.galdavio.pos.data.remote.OrderLineDto
import com.galdavio.pos.data.remote.PurchaseOrderDto
import com.galdavio.pos.data.remote.SalesOrderDto
import com.galdavio.pos.data.remote.num
import com.galdavio.pos.ui.components.DateField
import com.galdavio.pos.ui.components.EmptyHint
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.Figure
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.ItemLinePicker
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.PartyPicker
import com.galdavio.pos.ui.components.PickedLine
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.ScreenTabs
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.components.shareText
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlinx.coroutines.launch

/**
 * Each pair is the payment code handed to the view model, then the label shown in the picker.
 */
private val MODES = listOf("CASH" to "Cash", "UPI" to "UPI", "CARD" to "Card", "CREDIT" to "On credit")
/**
 * Challan purpose codes with their labels; "APPROVAL" is the one that also asks for a back-by
 * date.
 */
private val PURPOSES = listOf("APPROVAL" to "On approval", "JOB_WORK" to "Job work", "SUPPLY" to "Goods sent, bill later")

/** Sales orders, purchase orders and challans, one tab each, with what can be done to them. */
@Composable
fun OrdersScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: OrdersViewModel = viewModel(),
) {
    val vm = viewModel
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the filter, so it loads once on first composition and again on each toggle,
    // cancelling a load still running.
    LaunchedEffect(vm.openOnly) { vm.load() }
    // Clearing the message after it is shown keeps the same toast from showing again on the next
    // recomposition.
    ToastOn(vm.message) { vm.message = null }

    var tab by remember { mutableIntStateOf(0) }
    // Held as a `MutableState` and passed into the row content so rows can tick and untick; one
    // set serves both billable tabs.
    val ticked = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Each of these holders carries the document whose dialog is open; null means that dialog is
    // closed.
    val billingSo = remember { mutableStateOf<SalesOrderDto?>(null) }
    val cancelling = remember { mutableStateOf<SalesOrderDto?>(null) }
    val editingPo = remember { mutableStateOf<PurchaseOrderDto?>(null) }
    val receiving = remember { mutableStateOf<PurchaseOrderDto?>(null) }
    val billingChallan = remember { mutableStateOf<ChallanDto?>(null) }
    val returning = remember { mutableStateOf<ChallanDto?>(null) }
    // true: a new sales order, false: a new purchase order.
    var newOrder by remember { mutableStateOf<Boolean?>(null) }
    var newChallan by remember { mutableStateOf(false) }
    // Set by the "Bill N ticked" button and cleared together with the ticks when the bulk dialog
    // closes.
    var billingTicked by remember { mutableStateOf(false) }

    Column(modifier.fillMaxSize().background(GaldavioColors.background)) {
        ScreenHeader("Orders", onBack, vm.loading, actions = {
            TextButton(onClick = { vm.openOnly = !vm.openOnly }) { Text(if (vm.openOnly) "Show all" else "Open only") }
        })
        // Clearing ticks on every tab change keeps sales-order ids from being billed or printed as
        // challans, and the reverse.
        ScreenTabs(listOf("Sales orders", "Purchase orders", "Challans"), tab, onTab = { tab = it; ticked.value = emptySet() })
        LazyColumn(
            pageInsets(Modifier.fillMaxSize()), contentPadding = PaddingValues(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                ErrorLine(vm.error)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    when (tab) {
                        0 -> Button({ newOrder = true }) { Text("New order") }
                        1 -> {
                            Button({ newOrder = false }) { Text("New purchase order") }
                            OutlinedButton({ vm.fromReorder() }) { Text("Order what is running low") }
                        }
                        else -> Button({ newChallan = true }) { Text("New challan") }
                    }
                    // Purchase orders are never billed from here, so the bulk bill button appears
                    // only on the sales-order and challan tabs.
                    if (tab != 1 && ticked.value.isNotEmpty()) {
                        OutlinedButton({ billingTicked = true }) { Text("Bill ${ticked.value.size} ticked") }
                    }
                    if (tab == 2 && ticked.value.isNotEmpty()) {
                        // Printing ticked items is offered only for challans.
                        OutlinedButton({ vm.printChallans(context, ticked.value.toList()) }) { Text("Print") }
                    }
                }
            }
            when (tab) {
                // Keying by id keeps each panel's state with its order when the list reloads or
                // reorders.
                0 -> items(vm.salesOrders, key = { it.id }) { o ->
                    Panel { SalesOrderPanelContent(o, ticked, vm, billingSo, context, cancelling) }
                }
                1 -> items(vm.purchaseOrders, key = { it.id }) { po ->
                    Panel {
                        PurchaseOrderCardContent(po, vm, context, editingPo, scope, receiving)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Only a draft order can be marked sent.
                            if (po.status == "DRAFT") TextButton({ vm.setPoStatus(po, "SENT") }) { Text("Mark sent") }
                            TextButton({
                                // `poMessage` suspends, so it runs in the composition's scope; a
                                // null reply becomes an error naming the order number.
                                scope.launch {
                                    val m = vm.poMessage(po)
                                    if (m != null) shareText(context, m.message, m.phone)
                                    else vm.setError("Couldn't get the message for ${po.number}.")
                                }
                            }) { Text("Message the supplier") }
                        }
                    }
                }
                else -> {
                    // The approvals panel sits above the challan list and is left out when nothing
                    // is due.
                    if (vm.approvalsDue.isNotEmpty()) item {
                        Panel {
                            SectionLabel("Approvals due back")
                            vm.approvalsDue.forEach {
                                // A missing due date prints as "back by" with nothing after it.
                                Text("${it.number} · ${it.partyName} · back by ${it.dueBackOn.orEmpty()}",
                                    color = GaldavioColors.textPrimary, fontSize = 13.sp)
                            }
                        }
                    }
                    items(vm.challans, key = { it.id }) { c ->
                        Panel { ChallanRow(c, ticked, vm, context, billingChallan, returning) }
                    }
                }
            }
            // Indexed by tab, in the same order as the tab labels: 0 sales, 1 purchase, 2
            // challans.
            val shown = listOf(vm.salesOrders, vm.purchaseOrders, vm.challans)[tab]
            // Skipped while loading so "Nothing here" does not flash before the first results
            // arrive.
            if (shown.isEmpty() && !vm.loading) item {
                EmptyHint("Nothing here", if (vm.openOnly) "None open. Show all to see the rest." else "None made yet.")
            }
        }
    }

    // `true` opens a blank sales order form and `false` a blank purchase order, since both
    // existing documents are passed as null.
    newOrder?.let { sales -> OrderFormDialog(vm, sales, null, null) { newOrder = null } }
    // A sales order opened through the view model is edited in the same form and closed by
    // clearing it there.
    vm.openSales?.let { OrderFormDialog(vm, true, it, null) { vm.openSalesOrder(null) } }
    editingPo.value?.let { OrderFormDialog(vm, false, null, it) { editingPo.value = null } }
    cancelling.value?.let { o ->
        GaldavioDialog("Cancel ${o.number}?", { cancelling.value = null }) {
            Text("The stock it holds is free again.", color = GaldavioColors.textSecondary, fontSize = 13.sp)
            // Confirming starts the cancel and closes the dialog at once, without waiting for the
            // result.
            GaldavioDialogActions(onCancel = { cancelling.value = null }, secondaryLabel = "Keep it",
                confirmLabel = "Cancel the order", destructive = true,
                onConfirm = { vm.cancelSalesOrder(o); cancelling.value = null })
        }
    }
    // Sales orders and challans share one bill dialog, fed the party, branch, number and lines of
    // whichever was chosen.
    billingSo.value?.let { o -> BillDialog(vm, o.party, o.branch, o.number, o.items) { billingSo.value = null } }
    billingChallan.value?.let { c -> BillDialog(vm, c.party, c.branch, c.number, c.items) { billingChallan.value = null } }
    // `tab == 2` tells the bulk dialog the ids are challans; closing also clears the ticks so the
    // same set is not billed twice.
    if (billingTicked) BillManyDialog(vm, tab == 2, ticked.value) { billingTicked = false; ticked.value = emptySet() }
    // Receiving asks for the supplier's bill details; the dialog closes only when `receivePo`
    // calls back.
    receiving.value?.let { po ->
        QtyDialog(vm, "Receive ${po.number}", po.vendorName, po.items, "Receive", true, { receiving.value = null }) { qty, no, date ->
            vm.receivePo(po, no, date, qty) { receiving.value = null }
        }
    }
    returning.value?.let { c ->
        QtyDialog(vm, "Goods back on ${c.number}", c.partyName, c.items, "Back in stock", false, { returning.value = null }) { qty, _, _ ->
            vm.goodsBack(c, qty) { returning.value = null }
        }
    }
    if (newChallan) NewChallanDialog(vm) { newChallan = false }
}

/** A status as the shop reads it. */
internal fun statusText(status: String): String = when (status) {
    "OPEN" -> "Open"
    "PARTIAL" -> "Part done"
    "DRAFT" -> "Draft"
    "SENT" -> "Sent"
    "CLOSED" -> "Closed"
    "CANCELLED" -> "Cancelled"
    else -> status.lowercase().replaceFirstChar { it.uppercase() }
}

/**
 * "CLOSED" and any status not listed fall through to green.
 */
internal fun statusColor(status: String): Color = when (status) {
    "OPEN", "DRAFT", "SENT" -> GaldavioColors.primaryBlue
    "PARTIAL" -> GaldavioColors.warningAmber
    "CANCELLED" -> GaldavioColors.dangerRed
    else -> GaldavioColors.successGreen
}

/** One row an item: quantity, unit and name, and how much is [doneWord] (billed or received). */
@Composable
internal fun LinesSummary(items: List<OrderLineDto>, doneWord: String) {
    items.forEach { l ->
        val done = num(if (doneWord == "received") l.receivedQuantity else l.invoicedQuantity)
        // The "done" part is added only when the done quantity is above zero.
        Text("${plain(num(l.quantity))} ${l.unitName}  ${l.productName}" +
            (if (done > 0) " · ${plain(done)} $doneWord" else ""),
            color = GaldavioColors.textPrimary, fontSize = 13.sp)
    }
}

@Composable
internal fun billButtonLabel() = Text("Bill")

/**
 * A partly done order offers to change only what is left.
 */
@Composable
internal fun editButtonLabel(o: SalesOrderDto) = Text(if (o.status == "PARTIAL") "Change the rest" else "Edit")

@Composable
internal fun cancelButtonLabel() = Text("Cancel order")

@Composable
internal fun printButtonLabel() = Text("Print")

/** Bills what is still open on an order or challan at checkout, priced by the server's quote. */
@Composable
private fun BillDialog(
    vm: OrdersViewModel, partyId: String, branchId: String, number: String,
    items: List<OrderLineDto>, close: () -> Unit,
) {
    var mode by remember { mutableStateOf("CASH") }
    // Stays null until the quote arrives, and the confirm button stays disabled until then.
    var total by remember { mutableStateOf<Double?>(null) }
    // Rebuilt only when `items` changes; lines with nothing left are dropped, and each kept line
    // sends its left quantity with its product and unit ids.
    val lines = remember(items) {
        items.filter { it.left() > 0 }.map { mapOf<String, Any?>("product_id" to it.product, "unit_id" to it.unit, "quantity" to it.left()) }
    }
    // No quote is asked for when nothing is left, so the total stays null and billing cannot be
    // confirmed.
    LaunchedEffect(lines) { if (lines.isNotEmpty()) vm.quoteBill(partyId, lines, "INVOICE") { total = it } }
    GaldavioDialog("Bill $number", close) {
        if (lines.isEmpty()) Text("Everything on it is billed already.", color = GaldavioColors.textSecondary)
        SelectField("Paid by", MODES.map { SelectOption(it.first, it.second) }, mode, { mode = it }, Modifier.fillMaxWidth())
        Figure("Total", total?.let { inr(it) } ?: "…", highlight = true)
        ErrorLine(vm.error)
        GaldavioDialogActions(onCancel = close, confirmLabel = "Make the bill", enabled = total != null && !vm.loading,
            onConfirm = { vm.bill(partyId, branchId, lines, "INVOICE", mode, total ?: 0.0, close) })
    }
}

/** Bills the ticked challans or sales orders in one go, then says what was billed and skipped. */
@Composable
private fun BillManyDialog(vm: OrdersViewModel, challans: Boolean, ids: Set<String>, close: () -> Unit) {
    // Bulk billing starts on credit, with one bill per party.
    var mode by remember { mutableStateOf("CREDIT") }
    var merge by remember { mutableStateOf(true) }
    // Null shows the form; once `billMany` hands back a result, the dialog switches to the report
    // of billed and skipped items.
    var result by remember { mutableStateOf<BillManyDto?>(null) }
    GaldavioDialog("Bill ${ids.size} " + (if (challans) "challans" else "orders"), close) {
        val r = result
        if (r == null) {
            SelectField("Paid by", MODES.map { SelectOption(it.first, it.second) }, mode, { mode = it }, Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(merge, { merge = it }); Text("One bill for each party")
            }
            ErrorLine(vm.error)
            GaldavioDialogActions(onCancel = close, confirmLabel = "Bill", enabled = !vm.loading,
                onConfirm = { vm.billMany(challans, ids, "INVOICE", mode, merge) { result = it } })
        } else {
            r.billed.forEach { Text("${it.number}: billed as ${it.invoiceNumber}", color = GaldavioColors.textPrimary) }
            r.skipped.forEach { Text("${it.number}: skipped, ${it.reason}", color = GaldavioColors.warningAmber) }
            GaldavioDialogActions(showCancel = false, confirmLabel = "Done", onConfirm = close)
        }
    }
}

/** Quantities for each line (the open quantity to start with), and with [billDetails] the supplier's bill number and date. */
@Composable
private fun QtyDialog(
    vm: OrdersViewModel, title: String, subtitle: String, items: List<OrderLineDto>, confirm: String,
    billDetails: Boolean, close: () -> Unit, onSave: (Map<String, String>, String, String) -> Unit,
) {
    // Keyed by line id and prefilled with each line's left quantity, raised to 0 if negative; it
    // is remembered without a key, so typed values survive recomposition.
    val qty = remember { mutableStateMapOf<String, String>().apply { items.forEach { put(it.id, plain(it.left().coerceAtLeast(0.0))) } } }
    var billNo by remember { mutableStateOf("") }
    // The bill date starts at `today()` and can be changed.
    var billDate by remember { mutableStateOf(today()) }
    GaldavioDialog(title, close, subtitle = subtitle) {
        if (billDetails) {
            TextLine(billNo, { billNo = it }, "Supplier's bill no.")
            DateField("Bill date", billDate, { billDate = it })
        }
        items.forEach { l ->
            NumberField(qty[l.id].orEmpty(), { qty[l.id] = it }, "${l.productName} (${l.unitName})", Modifier.fillMaxWidth())
        }
        ErrorLine(vm.error)
        // The bill number is required only when bill details are shown; `onSave` gets a copy of
        // the quantities and the trimmed bill number.
        GaldavioDialogActions(onCancel = close, confirmLabel = confirm,
            enabled = !billDetails || billNo.isNotBlank(),
            onConfirm = { onSave(qty.toMap(), billNo.trim(), billDate) })
    }
}

/** Goods that go out on a challan: to whom, why, and which. */
@Composable
private fun NewChallanDialog(vm: OrdersViewModel, close: () -> Unit) {
    var party by remember { mutableStateOf<PartyCacheEntity?>(null) }
    var purpose by remember { mutableStateOf("APPROVAL") }
    val picked = remember { mutableStateListOf<PickedLine>() }
    var picking by remember { mutableStateOf(false) }
    var vehicle by remember { mutableStateOf("") }
    var dueBack by remember { mutableStateOf("") }
    val p = party
    // Until a party is chosen only the picker shows; dismissing the picker closes the whole
    // challan flow.
    if (p == null) {
        // Customers, wholesalers and vendors can all receive a challan.
        PartyPicker("Challan for", setOf("CUSTOMER", "WHOLESALER", "VENDOR"), { party = it }, close)
        return
    }
    GaldavioDialog("New challan", close, subtitle = p.name) {
        SelectField("Why the goods go", PURPOSES.map { SelectOption(it.first, it.second) }, purpose, { purpose = it }, Modifier.fillMaxWidth())
        picked.forEach {
            Text("${plain(it.quantity)} ${it.unit?.name ?: it.product.uom}  ${it.product.name}", color = GaldavioColors.textPrimary)
        }
        TextButton({ picking = true }, contentPadding = PaddingValues(0.dp)) { Text("+ Add item") }
        TextLine(vehicle, { vehicle = it }, "Vehicle no. (optional)")
        // The back-by date is offered only for goods sent on approval.
        if (purpose == "APPROVAL") DateField("Back by (optional)", dueBack, { dueBack = it })
        ErrorLine(vm.error)
        // At least one item is needed, and the button is disabled while the view model is busy.
        GaldavioDialogActions(onCancel = close, confirmLabel = "Send the goods", enabled = picked.isNotEmpty() && !vm.loading,
            onConfirm = { vm.newChallan(p, purpose, picked.toList(), mapOf("vehicle_number" to vehicle, "due_back_on" to dueBack), close) })
    }
    // The item picker opens over the challan dialog; each pick appends a line and closes the
    // picker.
    if (picking) ItemLinePicker("Add to the challan", { picking = false }, onPicked = { picked.add(it); picking = false })
}
