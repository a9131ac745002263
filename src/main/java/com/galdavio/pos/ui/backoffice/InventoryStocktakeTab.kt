/*
 * Back-office stock list with its dialogs. The screen collects four StateFlows from
 * BackOfficeViewModel: the UI state, the products to show, the low-stock products and the
 * categories. Search text and stock filter are handed back to the view model, and
 * inventoryProducts is shown as given, with no filtering here. Tapping a row opens an action menu,
 * or in select mode toggles the row. Some dialogs run on local remembered flags (add, edit,
 * batches, bulk, valuation); others run on flags in uiState that only the view model opens and
 * closes (adjust, restock, labels). The private dialogs below keep their own form fields and hand
 * the result to the view model.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.BatchDto
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.ItemFormDialog
import com.galdavio.pos.ui.components.ListRow
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.PartyPicker
import com.galdavio.pos.ui.components.PrintBarcodeLabelDialog
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.formatQuantity
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import kotlinx.coroutines.launch

/**
 * The stock list: search and filter (all, low, out), add or open an item, change many at once,
 * adjust or restock one, print its labels, see its batches, order what runs low, and the stock
 * valuation with each item's register.
 */
@Composable
fun InventoryStocktakeTab(viewModel: BackOfficeViewModel, modifier: Modifier = Modifier, onOpenPurchases: () -> Unit = {}) {
    val uiState by viewModel.uiState.collectAsState()
    val products by viewModel.inventoryProducts.collectAsState()
    val lowStock by viewModel.lowStockProducts.collectAsState()
    val categories by viewModel.categories.collectAsState()
    // The product whose action menu is open; null closes the menu.
    var actionsFor by remember { mutableStateOf<ProductCacheEntity?>(null) }
    var editing by remember { mutableStateOf<ProductCacheEntity?>(null) }
    var adding by remember { mutableStateOf(false) }
    var batchesFor by remember { mutableStateOf<ProductCacheEntity?>(null) }
    var valuation by remember { mutableStateOf(false) }
    var selecting by remember { mutableStateOf(false) }
    // Product ids picked in select mode. The toggle checks before adding, so an id never appears
    // twice.
    val selected = remember { mutableStateListOf<String>() }
    var bulk by remember { mutableStateOf(false) }
    // The success message shows as a toast and is then cleared in the view model.
    ToastOn(uiState.successMessage) { viewModel.dismissMessages() }

    Column(modifier.pageInsets(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextLine(uiState.inventorySearchQuery, { viewModel.setInventorySearchQuery(it) }, "Search by name, barcode or SKU")
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The low-stock chip carries the size of the separate lowStock list, for example "Low
            // stock (3)".
            InventoryStockFilter.entries.forEach { f ->
                FilterChip(selected = uiState.inventoryStockFilter == f, onClick = { viewModel.setInventoryStockFilter(f) },
                    label = { Text(if (f == InventoryStockFilter.LowStock) "${f.label} (${lowStock.size})" else f.label) })
            }
            TextButton(onClick = { adding = true }) { Text("+ Item") }
            // Entering or leaving select mode always empties the selection.
            TextButton(onClick = { selecting = !selecting; selected.clear() }) { Text(if (selecting) "Done" else "Select") }
            TextButton(onClick = { valuation = true }) { Text("Stock value") }
        }
        if (selecting && selected.isNotEmpty()) {
            OutlinedButton(onClick = { bulk = true }) { Text("Change ${selected.size} items") }
        }
        // Only offered under the low-stock filter when there is something low. It hands over the
        // whole lowStock list, not the selected rows, and then switches to purchases.
        if (uiState.inventoryStockFilter == InventoryStockFilter.LowStock && lowStock.isNotEmpty()) {
            OutlinedButton(onClick = { viewModel.startPurchaseFromReorder(lowStock); onOpenPurchases() }) {
                Text("Order these from the supplier")
            }
        }
        if (products.isEmpty()) Text("No items here.", color = GaldavioColors.textSecondary, fontSize = 14.sp)
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            items(products, key = { it.id }) { p ->
                ListRow(
                    title = p.name,
                    meta = "${formatQuantity(p.currentStock)} ${p.uom.lowercase()} in stock" +
                        (if (p.reorderLevel > 0) " · reorder at ${formatQuantity(p.reorderLevel)}" else ""),
                    amount = formatIndianCurrencyDecimal(p.retailSellingPrice),
                    onClick = { if (selecting) { if (p.id in selected) selected.remove(p.id) else selected.add(p.id) } else actionsFor = p },
                    status = when {
                        // Zero or negative stock is "Out", which wins over "Low"; anything else
                        // has no status. The colour is red only for "Out".
                        p.currentStock <= 0.0 -> "Out"
                        p.needsReorder -> "Low"
                        else -> null
                    },
                    statusColor = if (p.currentStock <= 0.0) GaldavioColors.dangerRed else GaldavioColors.warningAmber,
                    selected = p.id in selected,
                    leading = if (selecting) ({ Checkbox(p.id in selected, null) }) else null,
                )
            }
        }
    }

    actionsFor?.let { p ->
        GaldavioDialog(p.name, { actionsFor = null }, subtitle = "${formatQuantity(p.currentStock)} ${p.uom.lowercase()} in stock") {
            // Every entry closes the menu first and then runs its action. Edit and batches set
            // local state here, and the other three open dialogs through the view model.
            listOf(
                "Edit item" to { editing = p },
                "Adjust stock" to { viewModel.openAdjustmentDialog(p) },
                "Restock" to { viewModel.openQuickRestock(p) },
                "Print labels" to { viewModel.openBarcodeLabelDialog(p) },
                "Batches" to { batchesFor = p },
            ).forEach { (label, go) ->
                TextButton(onClick = { actionsFor = null; go() }, modifier = Modifier.fillMaxWidth()) { Text(label) }
            }
        }
    }
    // One form serves both add and edit: a null existing item means create. Deleting is offered
    // only when editing.
    if (adding || editing != null) {
        // Copied to a local so the lambdas below see one fixed value, and so that null can be
        // checked on it.
        val existing = editing
        ItemFormDialog(
            existing = existing,
            availableCategories = categories,
            onSave = { form -> if (existing == null) viewModel.createItem(form) else viewModel.saveItemEdit(existing, form) },
            onDismiss = { adding = false; editing = null },
            onDelete = existing?.let { e -> suspend { viewModel.deleteItem(e) } },
        )
    }
    // Each of these dialogs shows only when its flag is set and its product is non-null.
    val adjusting = uiState.selectedProductForAdjustment
    if (uiState.showAdjustmentDialog && adjusting != null) AdjustStockDialog(adjusting, uiState, viewModel)
    val restocking = uiState.quickRestockProduct
    if (uiState.showQuickRestock && restocking != null) QuickRestockDialog(restocking, uiState, viewModel)
    val labelFor = uiState.selectedProductForLabel
    if (uiState.showBarcodeLabelDialog && labelFor != null) {
        PrintBarcodeLabelDialog(labelFor, StoreProfile.current.name, onDismiss = { viewModel.closeBarcodeLabelDialog() })
    }
    batchesFor?.let { p -> BatchesDialog(p, viewModel) { batchesFor = null } }
    // Finishing a bulk change also leaves select mode and empties the selection.
    if (bulk) BulkChangeDialog(selected.toList(), viewModel) { bulk = false; selecting = false; selected.clear() }
    if (valuation) StockValuationScreen(onDismiss = { valuation = false })
}

/** Stock adjustment types offered; "STOCK_ADD" adds, the rest take stock out unless the count says more. */
private val adjustmentTypes = listOf(
    SelectOption("COUNT", "Counted: correct the stock"),
    SelectOption("DAMAGE", "Damaged"),
    SelectOption("EXPIRED", "Expired"),
    SelectOption("STOCK_ADD", "Found or added"),
)

@Composable
private fun AdjustStockDialog(p: ProductCacheEntity, uiState: BackOfficeUiState, viewModel: BackOfficeViewModel) {
    // Starts on a counted correction that takes stock out.
    var type by remember { mutableStateOf("COUNT") }
    var delta by remember { mutableStateOf("") }
    var minus by remember { mutableStateOf(true) }
    var notes by remember { mutableStateOf("") }
    GaldavioDialog("Adjust stock", { viewModel.closeAdjustmentDialog() }, subtitle = p.name) {
        SelectField("Why", adjustmentTypes, type, { type = it }, Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = minus, onClick = { minus = true }, label = { Text("Less") })
            FilterChip(selected = !minus, onClick = { minus = false }, label = { Text("More") })
        }
        NumberField(delta, { delta = it }, "By how many ${p.uom.lowercase()}", Modifier.fillMaxWidth())
        TextLine(notes, { notes = it }, "Note (optional)")
        ErrorLine(uiState.error)
        // Text that does not parse counts as 0. The sign comes from the chips: "Less" with 3 sends
        // -3 and "More" with 3 sends 3.
        val n = delta.toDoubleOrNull() ?: 0.0
        // Confirm is blocked only while an adjustment is being submitted. Errors from the view
        // model show through the shared uiState.error.
        GaldavioDialogActions({ viewModel.closeAdjustmentDialog() }, "Adjust", {
            viewModel.recordStockAdjustment(p, type, if (minus) -n else n, notes.trim())
        }, confirmEnabled = !uiState.isSubmittingAdjustment)
    }
}

@Composable
private fun QuickRestockDialog(p: ProductCacheEntity, uiState: BackOfficeUiState, viewModel: BackOfficeViewModel) {
    var picking by remember { mutableStateOf(false) }
    // Starts from the view model's quantity once; after that the view model is updated on each
    // edit.
    var qty by remember { mutableStateOf(formatQuantity(uiState.quickRestockQty)) }
    // Keyed on the view model's price, so the field is re-created from that value whenever it
    // changes.
    var price by remember(uiState.quickRestockPrice) { mutableStateOf(formatQuantity(uiState.quickRestockPrice)) }
    GaldavioDialog("Restock", { viewModel.closeQuickRestock() }, subtitle = p.name) {
        TextButton(onClick = { picking = true }) { Text(uiState.quickRestockVendor?.name ?: "Choose the supplier") }
        // Text that does not parse is passed to the view model as 0.0.
        NumberField(qty, { qty = it; viewModel.updateQuickRestockQty(it.toDoubleOrNull() ?: 0.0) }, "Quantity", Modifier.fillMaxWidth())
        NumberField(price, { price = it; viewModel.updateQuickRestockPrice(it.toDoubleOrNull() ?: 0.0) }, "Rate", Modifier.fillMaxWidth())
        TextLine(uiState.quickRestockBillNo, { viewModel.updateQuickRestockBillNo(it) }, "Supplier's bill no. (optional)")
        ErrorLine(uiState.quickRestockError)
        GaldavioDialogActions({ viewModel.closeQuickRestock() }, "Add stock", { viewModel.confirmQuickRestock() },
            confirmEnabled = !uiState.quickRestockSaving)
    }
    // Lists both vendors and wholesalers, but a new party can only be created as a vendor.
    if (picking) PartyPicker("Choose supplier", setOf("VENDOR", "WHOLESALER"),
        onPicked = { viewModel.selectQuickRestockVendor(it); picking = false }, onDismiss = { picking = false },
        createTypes = setOf("VENDOR"))
}

@Composable
private fun BatchesDialog(p: ProductCacheEntity, viewModel: BackOfficeViewModel, onDismiss: () -> Unit) {
    // null means still loading or failed; failed tells the two apart.
    var batches by remember { mutableStateOf<List<BatchDto>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Loads again only if the product changes. A null result from fetchBatches is treated as a
    // failed load.
    LaunchedEffect(p.id) {
        batches = viewModel.fetchBatches(p.id)
        failed = batches == null
    }
    GaldavioDialog("Batches", onDismiss, subtitle = p.name, scrollable = true) {
        val list = batches
        // failed is checked first, because a failed load also leaves the list null.
        when {
            failed -> ErrorLine("Couldn't load the batches.")
            list == null -> Text("Loading…", color = GaldavioColors.textSecondary)
            list.isEmpty() -> Text("No batches for this item.", color = GaldavioColors.textSecondary)
            else -> list.forEach { b ->
                ListRow(
                    title = b.batchNumber.ifBlank { "No batch no." },
                    meta = listOfNotNull(
                        "${formatQuantity(b.quantity)} ${b.uom.lowercase()}",
                        b.expiryDate?.let { "expires $it" },
                        b.mrp?.let { "MRP ${formatIndianCurrencyDecimal(it)}" },
                    ).joinToString(" · "),
                    amount = null,
                    onClick = {},
                )
            }
        }
    }
}

/** What a bulk change sets; the value is read by the server in the kind's terms. */
private val bulkKinds = listOf(
    SelectOption("price_pct", "Selling price up or down by %"),
    SelectOption("price", "Selling price"),
    SelectOption("tax", "GST rate %"),
    SelectOption("reorder", "Reorder level"),
)

@Composable
private fun BulkChangeDialog(ids: List<String>, viewModel: BackOfficeViewModel, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The value is sent as trimmed text with this kind, and its meaning depends on the kind, for
    // example a percentage for "price_pct".
    var kind by remember { mutableStateOf("price_pct") }
    var value by remember { mutableStateOf("") }
    // Rounding and the MRP cap are only shown for the two price kinds, but their current values
    // are sent with every kind.
    var round by remember { mutableStateOf("none") }
    var capMrp by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    GaldavioDialog("Change ${ids.size} items", onDone) {
        SelectField("Change", bulkKinds, kind, { kind = it }, Modifier.fillMaxWidth())
        TextLine(value, { value = it }, "New value")
        if (kind.startsWith("price")) {
            SelectField("Round to", listOf(SelectOption("none", "Don't round"), SelectOption("1", "Whole rupees"),
                SelectOption("5", "Nearest ₹5")), round, { round = it }, Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(capMrp, { capMrp = it })
                Text("Keep prices at or under MRP")
            }
        }
        ErrorLine(error)
        GaldavioDialogActions(onDone, "Change", {
            // busy is set before launching, so confirm is disabled at once and stays so until
            // bulkChange returns.
            busy = true
            scope.launch {
                // bulkChange returns success and a message. On success the message is shown as a
                // toast and the dialog closes; on failure it stays open with the message as its
                // error.
                val (ok, msg) = viewModel.bulkChange(ids, kind, value.trim(), round, capMrp)
                busy = false
                if (ok) { AppToast.show(context, msg); onDone() } else error = msg
            }
        }, confirmEnabled = value.isNotBlank() && !busy)
    }
}
