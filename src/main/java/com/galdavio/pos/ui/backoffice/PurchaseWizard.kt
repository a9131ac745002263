package com.galdavio.pos.ui.backoffice

import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.remote.PurchaseInvoiceResponse
import com.galdavio.pos.ui.components.DateField
import com.galdavio.pos.ui.components.EntryPreviewDialog
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.ItemPicker
import com.galdavio.pos.ui.components.ItemPrice
import com.galdavio.pos.ui.components.ListRow
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.PartyPicker
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.StepActions
import com.galdavio.pos.ui.components.StepBar
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.formatQuantity
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import kotlinx.coroutines.launch

/**
 * The supplier bill wizard over [PurchaseWizardViewModel]: supplier and bill, the lines (scanned,
 * picked, read from a sheet or brought from goods receipts), then charges, payment and the quote.
 * It opens on [draft] when one is resumed, on [PurchaseWizardState.receipt] when billing a goods
 * receipt, and otherwise on the purchase kept in [backOffice] (for example from the reorder list).
 * [onComplete] gets the saved message, or null when the wizard is closed without saving.
 */
@Composable
fun PurchaseWizard(
    draft: PurchaseInvoiceResponse?,
    onComplete: (String?) -> Unit,
    backOffice: BackOfficeViewModel? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A new view model each time the wizard starts, so one bill's form never leaks into the next.
    val vm: PurchaseWizardViewModel = viewModel(key = "purchase-wizard-${PurchaseWizardState.session}")
    val products by remember { PosDatabase.getDatabase(context).productCacheDao().getAllProductsFlow() }
        .collectAsState(initial = emptyList())
    val byId = remember(products) { products.associateBy { it.id } }
    var seeded by remember(PurchaseWizardState.session) { mutableStateOf(false) }
    var fromLocal by remember(PurchaseWizardState.session) { mutableStateOf(false) }
    var pickingVendor by remember { mutableStateOf(false) }
    var pickingItem by remember { mutableStateOf(false) }
    var pickingReceipt by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<PLine?>(null) }
    var scan by remember { mutableStateOf("") }
    var previewing by remember { mutableStateOf(false) }

    // Fill the form once per start; the catalogue only gives units and rates the bill leaves out.
    LaunchedEffect(PurchaseWizardState.session) {
        if (seeded) return@LaunchedEffect
        seeded = true
        val receipt = PurchaseWizardState.receipt
        when {
            draft != null -> vm.fill(draft, byId)
            receipt != null -> vm.error = vm.addReceipt(receipt, byId)
            else -> backOffice?.uiState?.value?.let { s ->
                vm.vendor = s.purchaseVendor
                vm.vendorName = s.purchaseVendor?.name ?: ""
                vm.billNo = s.purchaseVendorInvoiceNumber
                s.purchaseItems.forEach { d ->
                    vm.addScanned(d.product, d.quantity)
                    vm.lines = vm.lines.map { l ->
                        if (l.productId == d.product.id && l.batch.isBlank()) l.copy(rate = plainNumber(d.unitPrice)) else l
                    }
                }
                fromLocal = s.purchaseItems.isNotEmpty()
            }
        }
    }

    // The sheet goes to the server, which maps its rows to the catalogue; matched rows become lines.
    val sheetPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null || backOffice == null) return@rememberLauncherForActivityResult
        scope.launch {
            val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            if (bytes == null) { vm.error = "Couldn't read the file."; return@launch }
            val name = context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) else null
            } ?: "sheet"
            val (rows, err) = backOffice.readPurchaseSheet(bytes, name)
            if (rows == null) { vm.error = err ?: "Couldn't read the file."; return@launch }
            var added = 0
            rows.rows.forEach { r ->
                val p = r.productId?.let { byId[it] } ?: return@forEach
                vm.lines = vm.lines + PLine(
                    productId = p.id, name = p.name, uom = p.uom,
                    qty = plainNumber(r.quantity ?: 1.0), rate = plainNumber(r.rate ?: p.purchasePrice),
                    discount = plainNumber(r.discount), gst = r.gst ?: p.taxRate, hsn = p.hsnCode,
                    batch = r.batch, expiry = r.expiry, mrp = plainNumber(r.mrp),
                )
                added++
            }
            vm.error = null
            vm.scanNote = com.galdavio.pos.ui.scanner.ScanNote("$added of ${rows.total} rows matched items", ok = added > 0)
        }
    }

    val steps = listOf("Supplier and bill", "Items", "Charges and payment")
    Column(Modifier.fillMaxSize().background(GaldavioColors.background)) {
        ScreenHeader(
            if (draft != null) "Purchase bill (draft)" else "New purchase bill",
            onBack = { onComplete(null) },
            working = vm.busy,
            actions = {
                if (draft != null && backOffice != null) TextButton(onClick = {
                    backOffice.resumeDraft(draft)
                    backOffice.previewPurchase()
                    previewing = true
                }) { Text("Entries") }
            },
        )
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            StepBar(steps, vm.step, onGo = { to -> if (to <= vm.step || vm.problem() == null) vm.step = to })
            when (vm.step) {
                0 -> {
                    Surface(onClick = { pickingVendor = true }, color = GaldavioColors.surface, modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            Text("Supplier *", color = GaldavioColors.textSecondary, fontSize = 12.sp)
                            Text(vm.vendorName.ifBlank { "Choose the supplier" }, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                    TextLine(vm.billNo, { vm.billNo = it }, "Supplier's bill no. *")
                    DateField("Bill date", vm.billDate, { vm.billDate = it }, Modifier.fillMaxWidth())
                    DateField("Received on", vm.receivedDate, { vm.receivedDate = it }, Modifier.fillMaxWidth())
                    TextLine(vm.eway, { vm.eway = it }, "E-way bill no. (optional)")
                    OutlinedButton(onClick = { pickingReceipt = true }) { Text("Add goods already received") }
                }
                1 -> {
                    OutlinedTextField(
                        value = scan, onValueChange = { scan = it },
                        label = { Text("Scan or type a barcode") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { if (scan.isNotBlank()) { vm.onScan(context, scan); scan = "" } }),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    vm.scanNote?.let {
                        Text(it.text, color = if (it.ok) GaldavioColors.successGreen else GaldavioColors.dangerRed, fontSize = 13.sp)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { pickingItem = true }) { Text("Add item") }
                        if (backOffice != null) OutlinedButton(onClick = { sheetPicker.launch("*/*") }) { Text("Read from a file") }
                    }
                    vm.lines.forEach { l ->
                        ListRow(
                            title = l.title,
                            meta = "${l.qty} ${l.uom.lowercase()} × ${l.rate.ifBlank { "0" }} · GST ${formatQuantity(l.gst)}%" +
                                (if (l.grnItemId != null) " · ${l.grnNumber}" else ""),
                            amount = formatIndianCurrencyDecimal(l.amount),
                            onClick = { editing = l },
                        )
                    }
                }
                else -> {
                    LaunchedEffect(Unit) { vm.refreshQuote() }
                    NumberField(vm.freight, { vm.freight = it }, "Freight", Modifier.fillMaxWidth())
                    SwitchRow("Round off the total", vm.roundOff) { vm.roundOff = it }
                    SwitchRow("Deduct TDS", vm.deductTds) { vm.deductTds = it }
                    SwitchRow("Reverse charge", vm.reverseCharge) { vm.reverseCharge = it }
                    NumberField(vm.paid, { vm.paid = it }, "Paid now in cash (leave blank for credit)", Modifier.fillMaxWidth())
                    TextLine(vm.notes, { vm.notes = it }, "Notes")
                    vm.quote?.let { q ->
                        QuoteLine("Items", q.subtotal)
                        QuoteLine("Freight", q.freight)
                        QuoteLine("CGST", q.cgst)
                        QuoteLine("SGST", q.sgst)
                        QuoteLine("IGST", q.igst)
                        if (q.cess > 0) QuoteLine("Cess", q.cess)
                        if (q.roundOff != 0.0) QuoteLine("Round off", q.roundOff)
                        QuoteLine("Total", q.grandTotal, bold = true)
                    }
                    OutlinedButton(onClick = { vm.save(context, false) { msg -> if (fromLocal) backOffice?.resetPurchaseWizard(); onComplete(msg) } },
                        enabled = !vm.busy) { Text("Save as draft") }
                }
            }
            ErrorLine(vm.error)
        }
        Surface(color = GaldavioColors.surface, shadowElevation = 6.dp) {
            Column(Modifier.fillMaxWidth().padding(12.dp)) {
                StepActions(
                    vm.step, steps.size,
                    onGo = { to ->
                        // Moving on checks the step being left; going back never does.
                        val p = if (to > vm.step) vm.problem() else null
                        vm.error = p
                        if (p == null) vm.step = to
                    },
                    onCancel = { onComplete(null) },
                    onSave = { vm.save(context, true) { msg -> if (fromLocal) backOffice?.resetPurchaseWizard(); onComplete(msg) } },
                    saveLabel = "Save and add stock",
                    saveEnabled = !vm.busy,
                )
            }
        }
    }

    if (pickingVendor) {
        PartyPicker(
            "Choose supplier",
            types = setOf("VENDOR", "WHOLESALER"),
            onPicked = { vm.vendor = it; vm.vendorName = it.name; pickingVendor = false },
            onDismiss = { pickingVendor = false },
            createTypes = setOf("VENDOR"),
        )
    }
    if (pickingItem) {
        ItemPicker({ pickingItem = false }, price = ItemPrice.PURCHASE) { p ->
            pickingItem = false
            vm.addScanned(p, 1.0)
        }
    }
    if (pickingReceipt) {
        ReceiptPickerDialog(vm.vendor?.id, { pickingReceipt = false }) { r ->
            pickingReceipt = false
            vm.error = vm.addReceipt(r, byId)
        }
    }
    editing?.let { l ->
        PurchaseLineEditor(
            l,
            onDismiss = { editing = null },
            onDelete = { vm.lines = vm.lines.filter { it.key != l.key }; editing = null },
            onUpdate = { upd -> vm.lines = vm.lines.map { if (it.key == l.key) upd else it }; editing = null },
        )
    }
    if (previewing && backOffice != null) {
        val preview by backOffice.purchasePreview.collectAsState()
        EntryPreviewDialog(preview.first, preview.second) { previewing = false }
    }
}

/** Edits one bill line: quantity, rate, discount, GST, HSN and for goods the batch, expiry and new prices. */
@Composable
private fun PurchaseLineEditor(line: PLine, onDismiss: () -> Unit, onDelete: () -> Unit, onUpdate: (PLine) -> Unit) {
    var l by remember(line.key) { mutableStateOf(line) }
    GaldavioDialog(line.title, onDismiss, subtitle = line.grnNumber.ifBlank { null }, scrollable = true) {
        NumberField(l.qty, { l = l.copy(qty = it) }, "Quantity", Modifier.fillMaxWidth())
        NumberField(l.rate, { l = l.copy(rate = it) }, "Rate", Modifier.fillMaxWidth())
        NumberField(l.discount, { l = l.copy(discount = it) }, "Discount (₹)", Modifier.fillMaxWidth())
        NumberField(formatQuantity(l.gst), { l = l.copy(gst = it.toDoubleOrNull() ?: 0.0) }, "GST %", Modifier.fillMaxWidth())
        TextLine(l.hsn, { l = l.copy(hsn = it) }, "HSN / SAC")
        if (!l.isService) {
            TextLine(l.batch, { l = l.copy(batch = it) }, "Batch")
            DateField("Expiry", l.expiry, { l = l.copy(expiry = it) }, Modifier.fillMaxWidth())
            NumberField(l.mrp, { l = l.copy(mrp = it) }, "New MRP", Modifier.fillMaxWidth())
            NumberField(l.sell, { l = l.copy(sell = it) }, "New selling price", Modifier.fillMaxWidth())
        }
        TextButton(onClick = onDelete) { Text("Delete line", color = GaldavioColors.dangerRed) }
        GaldavioDialogActions(onDismiss, "Done", { onUpdate(l) })
    }
}

@Composable
internal fun SwitchRow(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 14.sp)
        Switch(on, onChange)
    }
}

@Composable
private fun QuoteLine(label: String, value: Double, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), color = GaldavioColors.textSecondary, fontSize = 14.sp)
        Text(formatIndianCurrencyDecimal(value), fontSize = 14.sp, fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal)
    }
}
