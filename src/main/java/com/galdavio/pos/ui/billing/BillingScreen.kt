/*
 * Draws the point-of-sale sell screen entirely from BillingViewModel's state flows and sends every
 * tap back to the view model. No bill data is kept on the screen itself. Until the shift is open,
 * only the shift gate and its dialogs are shown. After that, the available width decides whether
 * the catalogue and the bill sit side by side or take turns. Dialogs are composed after the
 * layout, driven by state flags, plus four local values for unit picking, batch picking, renaming
 * and the camera scanner.
 */
package com.galdavio.pos.ui.billing

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.local.entities.CartItemEntity
import com.galdavio.pos.data.local.entities.CartTabEntity
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.components.GaldavioAlertDialog
import com.galdavio.pos.ui.components.KeypadMode
import com.galdavio.pos.ui.components.ModalKeypadDialog
import com.galdavio.pos.ui.components.PartyPicker
import com.galdavio.pos.ui.components.ProductGrid
import com.galdavio.pos.ui.components.SearchBarComponent
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.scanner.CameraBarcodeScannerDialog
import com.galdavio.pos.ui.shift.ShiftGate
import com.galdavio.pos.ui.shift.ZReportDialog
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

/**
 * The Sell tab: bill tabs on top; search, category chips and the product grid beside the bill
 * (customer, lines, totals and Pay). Below 720dp the bill and the grid share the space and a bar
 * switches between them. The keypad and the item-choice dialogs open over it from the state.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BillingScreen(viewModel: BillingViewModel, modifier: Modifier = Modifier, onCreateItem: () -> Unit = {}) {
    // Each collectAsState recomposes the screen whenever that flow emits.
    val state by viewModel.uiState.collectAsState()
    val grid by viewModel.gridProducts.collectAsState()
    val categories by viewModel.categoryOptions.collectAsState()
    val hasSoldOften by viewModel.hasSoldOften.collectAsState()
    val allProducts by viewModel.allProducts.collectAsState()
    // With no active tab, tab is null and the bill shows no lines.
    val tab = state.activeTab
    val items = tab?.items.orEmpty()
    // Screen-only selections, where null means the dialog is closed.
    var unitLine by remember { mutableStateOf<CartItemEntity?>(null) }
    var batchLine by remember { mutableStateOf<CartItemEntity?>(null) }
    var renaming by remember { mutableStateOf<CartTabEntity?>(null) }
    var scanning by remember { mutableStateOf(false) }

    // Composed before the shift check, so a Z report is shown even while the gate is up.
    state.lastZReport?.let { ZReportDialog(it, onDismiss = viewModel::dismissZReport) }
    // No bill before the shift is open: open one, retry, or close the one left open.
    if (state.shiftState != ShiftState.OPEN) {
        // ShiftDialogs is also composed here so that the dialog opened by onCloseLeftOpen can
        // show. The return skips the whole bill layout.
        ShiftGate(
            state = state.shiftState,
            counterCode = state.counterCode,
            staffName = state.currentCashier?.displayName ?: "",
            isOpening = state.isOpeningShift,
            error = state.shiftError,
            onOpenShift = viewModel::openShift,
            onRetry = viewModel::retryShift,
            modifier = modifier,
            leftOpenShift = state.leftOpenShift,
            onCloseLeftOpen = { viewModel.openShiftDialog("CLOSE") },
        )
        ShiftDialogs(viewModel, state)
        return
    }

    // Local composables that read the state collected above, so they can be placed differently in
    // each layout.
    @Composable
    fun Catalog(m: Modifier) = Column(m, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SearchBarComponent(
            query = state.searchQuery,
            onQueryChange = viewModel::onSearchQueryChange,
            onBarcodeScanned = viewModel::onBarcodeScanned,
            onOpenScanner = { scanning = true },
        )
        state.lastScan?.let {
            Text(it.text, fontSize = 12.sp, color = if (it.ok) GaldavioColors.textSecondary else GaldavioColors.dangerRed)
        }
        // Search results replace the grid only from two characters on. "a" still shows the grid,
        // while "ab" shows the results.
        ProductGrid(
            products = if (state.searchQuery.length >= 2) state.searchResults else grid,
            selectedCategoryId = gridCategory(state.selectedCategory, hasSoldOften),
            onSelectCategory = viewModel::selectCategory,
            onProductClick = viewModel::onProductClick,
            onProductKeypad = viewModel::openKeypad,
            onCreateItemClick = onCreateItem,
            cartQuantities = state.cartQuantities,
            query = state.searchQuery,
            modifier = Modifier.weight(1f),
            categories = categories.sortedWith(CategoryNameComparator<Any>()),
            soldOftenFirst = true,
            hasSoldOften = hasSoldOften,
        )
    }

    // compact is true only in the narrow bill view.
    @Composable
    fun Bill(m: Modifier, compact: Boolean) = Column(m, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        CustomerRowContent(
            needsCustomer = false,
            selectedParty = state.selectedParty,
            onOpenCustomerSelector = { viewModel.showPartySelector(true) },
        )
        Box(Modifier.weight(1f)) {
            CartTable(
                items = items,
                totalItemCount = state.totalItemCount,
                selectedIndex = state.selectedItemIndex,
                onItemClick = viewModel::selectItem,
                onDeleteItem = viewModel::deleteItem,
                compact = compact,
                onStep = viewModel::stepItem,
            )
        }
        TextButton(onClick = { viewModel.showCustomCharge(true) }) { Text("+ Custom charge") }
        // A missing tab counts as neither GST nor an estimate. An estimate is a tab whose docType
        // is exactly "ESTIMATE".
        CartFooter(
            subtotal = state.subtotal,
            totalGst = state.totalGst,
            grandTotal = state.grandTotal,
            isGst = tab?.tab?.isGst == true,
            isCheckingOut = state.isCheckingOut,
            hasItems = items.isNotEmpty(),
            isEstimate = tab?.tab?.docType == "ESTIMATE",
            gstLabel = state.gstLabel,
            hsnWarning = state.hsnWarning,
            quickModes = listOf("CASH" to "Cash", "UPI" to "UPI"),
            onQuickMode = viewModel::quickPay,
            onPayClick = viewModel::openCheckout,
        )
    }

    Column(
        modifier.fillMaxSize().background(GaldavioColors.background).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Bill tabs: tap to switch, long-press to rename, + for a new bill.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Keyed by tab id, so each tab keeps its own item state when tabs are added or
            // removed.
            items(state.tabs, key = { it.tab.id }) { t ->
                val selected = t.tab.id == tab?.tab?.id
                // A long press only marks the tab for renaming. The dialog at the end of the
                // screen does the rest.
                Surface(
                    modifier = Modifier.clip(RoundedCornerShape(10.dp)).combinedClickable(
                        onLongClick = { renaming = t.tab },
                        onClick = { viewModel.selectTab(t.tab.id) },
                    ),
                    shape = RoundedCornerShape(10.dp),
                    color = if (selected) GaldavioColors.primaryBlue else GaldavioColors.surface,
                    border = if (selected) null else BorderStroke(1.dp, GaldavioColors.border),
                    content = { TabsRowTabContent(t, selected, tabGrandTotal(t), state, viewModel)() },
                )
            }
            item { TabsRowNewTabItem(viewModel)(this) }
            item { TextButton(onClick = { viewModel.showShiftSheet(true) }) { Text("Shift") } }
        }
        // Only one message is shown. An error comes first, then a notice, then the cash-drop
        // confirmation. Only errors are red, and a tap on any of them calls dismissMessage.
        val error = state.errorMessage ?: state.cashDropError
        (error ?: state.noticeMessage ?: "Cash drop recorded.".takeIf { state.cashDropRecorded })?.let { msg ->
            Text(
                msg,
                modifier = Modifier.fillMaxWidth().clickable(onClickLabel = "Dismiss") { viewModel.dismissMessage() },
                color = if (error != null) GaldavioColors.dangerRed else GaldavioColors.textSecondary,
                fontSize = 13.sp,
            )
        }
        // At 720dp or more both panes share one row in a 1.4 to 1 split. At 800dp that leaves
        // 788dp after spacing, so about 460dp for the catalogue and 328dp for the bill.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            if (maxWidth >= 720.dp) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Catalog(Modifier.weight(1.4f))
                    Bill(Modifier.weight(1f), compact = false)
                }
            } else if (state.showMobileCartSheet) {
                Column {
                    TextButton(onClick = { viewModel.showMobileCart(false) }) { Text("← Add items") }
                    Bill(Modifier.weight(1f), compact = true)
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Catalog(Modifier.weight(1f))
                    // Shows the line count and grand total while the bill itself is hidden.
                    Button(onClick = { viewModel.showMobileCart(true) }, modifier = Modifier.fillMaxWidth()) {
                        Text(
                            "View bill · ${state.lineCount} · ${formatIndianCurrencyDecimal(state.grandTotal)}",
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
        // Placed last in the column, so the undo bar sits under both layouts.
        state.undoBar?.let { UndoSaleBar(viewModel, it) }
    }

    if (state.showKeypad) {
        val line = state.keypadLine
        // The product is looked up from the full catalogue to decide the unit, stock and add-stock
        // options below.
        val product = line?.productId?.let { id -> allProducts.find { it.id == id } }
        // A price step is clamped at zero, so a price of 5 stepped by -10 becomes 0. The batch,
        // unit, stock and add-stock options are null, and so left out, when the batches feature is
        // off, the product has no units, it does not track inventory or it is not found.
        ModalKeypadDialog(
            item = line,
            activeMode = state.keypadMode,
            currentInputValue = state.keypadInput,
            onModeSelected = viewModel::setKeypadMode,
            onDigitClicked = viewModel::keypadDigit,
            onBackspaceClicked = viewModel::keypadBackspace,
            onClearClicked = viewModel::keypadClear,
            onEnterClicked = viewModel::keypadEnter,
            onQuickAdjustQty = viewModel::keypadStep,
            onQuickAdjustPrice = { d -> line?.let { viewModel.keypadApply(KeypadMode.PRICE, (it.unitPrice + d).coerceAtLeast(0.0)) } },
            onSetDiscountPercent = { viewModel.keypadApply(KeypadMode.DISC_PERCENT, it) },
            onSetDiscountAmount = { viewModel.keypadApply(KeypadMode.DISC_AMOUNT, it) },
            onDeleteItem = { line?.let(viewModel::deleteItem); viewModel.closeKeypad() },
            onDismiss = viewModel::closeKeypad,
            onChooseBatch = if (StoreProfile.current.feature("batches")) ({ batchLine = line }) else null,
            unitLabel = line?.unitName?.ifBlank { line.uom },
            onChooseUnit = if (product?.units.isNullOrEmpty()) null else ({ unitLine = line }),
            stockLeft = product?.takeIf { it.trackInventory }?.currentStock,
            onAddStock = product?.let { p -> { viewModel.openStockFix(p) } },
        )
    }
    // Opened from the keypad through unitLine and closed by clearing it.
    unitLine?.let { UnitPickDialog(it, viewModel, onDismiss = { unitLine = null }) }
    batchLine?.let { BatchPickDialog(it, viewModel, onDismiss = { batchLine = null }) }
    // Both pickers are shown only while the state names what they are choosing for.
    state.choosingVariantOf?.let {
        VariantPicker(it, load = viewModel::loadVariants, onPick = viewModel::pickVariant, onDismiss = viewModel::closeVariantPicker)
    }
    state.choosingModifiersFor?.let { (product, unit) ->
        ModifierSheet(product, unit, onDone = viewModel::addWithModifiers, onDismiss = viewModel::closeModifierSheet)
    }
    // Saving and closing go through the view model, which supplies the busy flag and the error.
    state.stockFixTarget?.let {
        StockFixDialog(it, state.stockFixBusy, state.stockFixError, onSave = viewModel::saveStockFix, onDismiss = viewModel::closeStockFix)
    }
    if (state.showCustomChargeDialog) {
        CustomChargeDialog(onAddCharge = viewModel::addCustomCharge, onDismiss = { viewModel.showCustomCharge(false) })
    }
    if (state.showPrescriptionDialog) PrescriptionDialog(state, viewModel)
    // The checkout sheet opens only on its flag, while the later dialogs decide from the state
    // whether to show anything.
    if (state.showCheckoutModal) CheckoutSheet(viewModel, state)
    SaleDoneDialog(viewModel, state)
    ParkedCheckoutDialogs(viewModel, state)
    ShiftDialogs(viewModel, state)
    // Continuous mode keeps the camera open between codes, and lastScan is passed so the scanner
    // can show the last result.
    if (scanning) {
        CameraBarcodeScannerDialog(
            onBarcodeScanned = viewModel::onBarcodeScanned,
            onDismiss = { scanning = false },
            continuous = true,
            note = state.lastScan,
        )
    }
    // walkIn clears the customer by setting the party to null.
    if (state.showPartySelector) {
        PartyPicker(
            title = "Customer",
            types = setOf("CUSTOMER"),
            onPicked = viewModel::setParty,
            onDismiss = { viewModel.showPartySelector(false) },
            showDues = true,
            walkIn = { viewModel.setParty(null) },
        )
    }
    // The name is remembered per tab id, so long-pressing another tab starts from that tab's
    // title. Save stays disabled while the name is blank.
    renaming?.let { t ->
        var name by remember(t.id) { mutableStateOf(t.title) }
        GaldavioAlertDialog(
            onDismissRequest = { renaming = null },
            confirmButton = {
                Button(onClick = { viewModel.renameTab(t.id, name); renaming = null }, enabled = name.isNotBlank()) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text("Cancel") } },
            title = { Text("Rename bill") },
            text = { OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true) },
        )
    }
}
