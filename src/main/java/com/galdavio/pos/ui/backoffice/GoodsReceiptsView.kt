/*
 * Goods-receipt screens for stock that arrives before the supplier's bill. The list view fetches
 * receipts from the API, either only OPEN and PARTIAL ones or all of them, and refetches when the
 * filter, the retry counter or GoodsReceiptFlow.changed changes. Each row expands to show its
 * lines and can start a purchase bill or a cancellation that asks for a reason.
 * ReceiptPickerDialog lists billable receipts so one can be picked. GoodsReceiptForm keeps its
 * header and lines in State holders, and goodsReceiptFormSave validates and posts them with a
 * per-form key, refreshes the catalogue, bumps GoodsReceiptFlow.changed and closes the form.
 */
package com.galdavio.pos.ui.backoffice

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.CreateGoodsReceiptRequest
import com.galdavio.pos.data.remote.GoodsReceiptDto
import com.galdavio.pos.data.remote.GoodsReceiptLineRequest
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.DateField
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.ItemPicker
import com.galdavio.pos.ui.components.ItemPrice
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.ListRow
import com.galdavio.pos.ui.components.PartyPicker
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.formatQuantity
import com.galdavio.pos.ui.components.refreshCatalog
import com.galdavio.pos.ui.i18n.Lang
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Formats a quantity without exponent; blank for null or zero. */
internal fun plainNumber(v: Double?): String {
    // Zero is treated like null, so a zero quantity renders as an empty field rather than "0".
    if (v == null || v == 0.0) return ""
    // valueOf goes through the double's decimal text, so 5.0 gives "5", 2.50 gives "2.5", and 1e7
    // gives "10000000" because toPlainString avoids the "1E+7" form.
    return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()
}

/** Status → chip color. */
private fun statusColor(status: String?): Color = when (status) {
    "BILLED" -> GaldavioColors.successGreen
    "CANCELLED" -> GaldavioColors.dangerRed
    else -> GaldavioColors.warningAmber                 // OPEN, PARTIAL
}

/**
 * GOODS RECEIPTS — goods that arrived WITHOUT the supplier invoice.
 * By default only the receipts still waiting for their bill are listed.
 */
@Composable
fun GoodsReceiptsView() {
    // remember keeps one service reference across recompositions.
    val api = remember { ApiClient.service }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var waitingOnly by remember { mutableStateOf(true) }   // OPEN,PARTIAL only
    // Null means still loading and drives the spinner. An empty list means the load finished with
    // nothing to show.
    var list by remember { mutableStateOf<List<GoodsReceiptDto>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The State holder is kept next to the delegate because onCancelReason writes it from a
    // coroutine after the server answers.
    val cancellingState = remember { mutableStateOf<GoodsReceiptDto?>(null) }
    var cancelling by cancellingState
    // A counter, not a flag: each increment is a new effect key, so the load runs again even if
    // the value was bumped before.
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    // Compose restarts this block whenever any key changes. Retry and a successful cancellation
    // bump reload, and a successful save bumps GoodsReceiptFlow.changed.
    LaunchedEffect(waitingOnly, reload, GoodsReceiptFlow.changed) {
        // Clears the previous result first, so the spinner shows during each reload and an old
        // error does not hide new data.
        list = null; error = null
        try {
            // "OPEN,PARTIAL" asks only for receipts still waiting for a bill, and null asks for
            // every status.
            val res = api.goodsReceipts(if (waitingOnly) "OPEN,PARTIAL" else null)
            // A success with no body becomes an empty list, so the empty state shows instead of an
            // endless spinner.
            if (res.isSuccessful) list = res.body()?.results ?: emptyList()
            else error = res.problem()
        } catch (e: Exception) { error = "Can't reach the server." }
    }

    // The dialog stays up while a record is set. Dismiss clears it, a successful cancel clears it,
    // and a failed cancel leaves it open.
    cancelling?.let { record ->
        CancelReceiptDialog(
            r = record,
            onDismiss = { cancelling = null },
            onConfirm = { reason -> onCancelReason(scope, api, record, context, cancellingState, reloadState, reason) },
        )
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = waitingOnly,
                onClick = { waitingOnly = true },
                label = { Text("Waiting for invoice") },
            )
            FilterChip(
                selected = !waitingOnly,
                onClick = { waitingOnly = false },
                label = { Text("All") },
            )
            // The weighted spacer pushes the New receipt button to the right end of the row.
            Spacer(modifier = Modifier.weight(1f))
            // Only sets GoodsReceiptFlow.open. This view does not show the form itself.
            Button(
                onClick = { GoodsReceiptFlow.open = true },
                shape = RoundedCornerShape(10.dp),
            ) { Text("+ New receipt") }
        }

        // Copies the delegated state into locals so the branches below can smart-cast them.
        val rows = list
        val err = error
        // The error branch is checked first, so a failed load shows Retry rather than the spinner.
        when {
            err != null -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                ErrorLine(err)
                // Incrementing reload changes an effect key, which runs the load again.
                TextButton(onClick = { reload++ }) { Text("Retry") }
            }
            rows == null -> Box(
                modifier = Modifier.fillMaxWidth().padding(32.dp),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = GaldavioColors.primaryBlue) }
            rows.isEmpty() -> Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 64.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(Icons.Default.LocalShipping, null, modifier = Modifier.size(40.dp), tint = GaldavioColors.textTertiary)
                Text("No goods receipts", color = GaldavioColors.textPrimary,
                    fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Text("When goods come before the supplier's bill, record them here. The bill then picks them up.",
                    color = GaldavioColors.textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            else -> LazyColumn(modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 16.dp)) {
                // Every receipt row is composed inside this single lazy item, one after another
                // with a divider after each.
                item {
                    rows.forEach { record ->
                        ReceiptRow(record, onCancel = { cancelling = record })
                        HorizontalDivider(color = GaldavioColors.border)
                    }
                }
            }
        }
    }
}

// Small read and write helpers for the goods receipts screen's state values, and the
// handler that starts a cancellation of a goods receipt.

private fun readWaitingOnly(waitingOnly: MutableState<Boolean>) = waitingOnly.value
private fun writeWaitingOnly(waitingOnly: MutableState<Boolean>, z: Boolean) { waitingOnly.value = z }
private fun readReceipts(receipts: MutableState<List<GoodsReceiptDto>>) = receipts.value
private fun writeReceipts(receipts: MutableState<List<GoodsReceiptDto>>, list: List<GoodsReceiptDto>) { receipts.value = list }
private fun readError(error: MutableState<String?>) = error.value
private fun writeError(error: MutableState<String?>, s: String?) { error.value = s }
private fun readCancelling(cancelling: MutableState<GoodsReceiptDto?>) = cancelling.value
fun writeCancelling(cancelling: MutableState<GoodsReceiptDto?>, dto: GoodsReceiptDto?) { cancelling.value = dto }
fun readReload(reload: MutableIntState) = reload.intValue
fun writeReload(reload: MutableIntState, i: Int) { reload.intValue = i }

// Launches the cancellation of receipt r with the reason the user entered.
private fun onCancelReason(scope: CoroutineScope, api: ApiService, r: GoodsReceiptDto, context: Context, cancelling: MutableState<GoodsReceiptDto?>, reload: MutableIntState, reason: String) {
    // The scope comes from rememberCoroutineScope, so the request is cancelled if the view leaves
    // composition.
    scope.launch {
        cancelGoodsReceiptBlock(api, r, reason, context, cancelling, reload)
    }
}

private suspend fun cancelGoodsReceiptBlock(api: ApiService, r: GoodsReceiptDto, reason: String, context: Context, cancelling: MutableState<GoodsReceiptDto?>, reload: MutableIntState) {
    try {
        // The reason travels as a single "reason" entry in the request body.
        val res = api.cancelGoodsReceipt(r.id, mapOf("reason" to reason))
        if (res.isSuccessful) {
            // Clears the dialog, then bumps reload so the list refetches and shows the receipt as
            // cancelled.
            AppToast.show(context, "Receipt CANCELLED")
            writeCancelling(cancelling, null)
            writeReload(reload, readReload(reload) + 1)
        } else AppToast.show(context, res.problem())
    } catch (e: Exception) {
        // Any exception is reported as offline, whatever its actual cause.
        AppToast.show(context, "Offline — cancellation not applied.")
    }
}

// One goods receipt's row with its expandable item list and action buttons.
@Composable
private fun ReceiptRow(r: GoodsReceiptDto, onCancel: () -> Unit) {
    // The expanded flag is local to this row and starts collapsed.
    var open by remember { mutableStateOf(false) }
    // Billing is allowed while nothing, or only part, of the receipt has been billed.
    val canBill = r.status == "OPEN" || r.status == "PARTIAL"
    Column(Modifier.fillMaxWidth()) {
        // listOfNotNull drops a null number and a blank challan, so meta reads like "GR-12 ·
        // <short date> · challan 45" or just the parts that exist.
        ListRow(
            title = r.vendorName ?: "Supplier",
            meta = listOfNotNull(
                r.number,
                AccountDates.short(r.date ?: ""),
                r.challanNumber?.takeIf { it.isNotBlank() }?.let { "challan $it" },
            ).joinToString(" · "),
            amount = formatIndianCurrencyDecimal(r.value ?: 0.0),
            onClick = { open = !open },
            status = r.statusLabel,
            statusColor = statusColor(r.status),
        )
        if (open) {
            Column(
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // A null item list shows no lines, only the action buttons.
                for (i in (r.items ?: emptyList())) {
                    Row(Modifier.fillMaxWidth()) {
                        Column(Modifier.weight(1f)) {
                            Text(i.productName ?: "", color = GaldavioColors.textPrimary, fontSize = 13.sp)
                            // Each figure defaults to 0 when missing. For example, 10 received and
                            // 4 billed, with the server's unbilled value of 6, reads "Received 10
                            // kg · billed 4 · waiting 6".
                            Text(
                                "Received ${formatQuantity(i.quantity ?: 0.0)} ${(i.uom ?: "").lowercase()} · " +
                                    "billed ${formatQuantity(i.billedQuantity ?: 0.0)} · " +
                                    "waiting ${formatQuantity(i.unbilled ?: 0.0)}",
                                color = GaldavioColors.textSecondary, fontSize = 12.sp,
                            )
                        }
                        Text(formatIndianCurrencyDecimal(i.rate ?: 0.0),
                            color = GaldavioColors.textSecondary, fontSize = 12.sp)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Hands this receipt to PurchaseWizardState.start, with null as the first
                    // argument.
                    if (canBill) Button(
                        onClick = { PurchaseWizardState.start(null, r) },
                        shape = RoundedCornerShape(10.dp),
                    ) { Text("Create purchase bill") }
                    // Cancel is offered only for OPEN receipts, which matches the dialog's rule
                    // that nothing on it may be billed.
                    if (r.status == "OPEN")
                        OutlinedButton(onClick = onCancel, shape = RoundedCornerShape(10.dp)) { Text("Cancel") }
                }
            }
        }
    }
}

// Asks for a reason (at most 200 characters) before a receipt is cancelled.
@Composable
private fun CancelReceiptDialog(r: GoodsReceiptDto, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The reason starts empty each time the dialog enters composition.
    var reason by remember { mutableStateOf("") }
    GaldavioDialog("Cancel this goods receipt?", onDismiss,
        subtitle = "${r.vendorName ?: ""} · ${r.number ?: ""}") {
        Text("The stock comes back out. This only works while nothing on it has been billed.",
            color = GaldavioColors.textSecondary, fontSize = 13.sp)
        // take(200) silently cuts pasted or typed text at 200 characters.
        TextLine(reason, { reason = it.take(200) }, "Why is it being cancelled?")
        // The reason is trimmed before sending, and Confirm stays disabled while it is blank, so a
        // spaces-only reason cannot be sent.
        GaldavioDialogActions(onDismiss, "Cancel receipt", { onConfirm(reason.trim()) },
            confirmEnabled = reason.isNotBlank(), destructive = true)
    }
}

/*
 * Loads the goods receipts that are still open or partially billed, for one
 * vendor when vendorId is set, and lets the user pick one.
 */
@Composable
fun ReceiptPickerDialog(vendorId: String?, onDismiss: () -> Unit, onPick: (GoodsReceiptDto) -> Unit) {
    val api = remember { ApiClient.service }
    var list by remember { mutableStateOf<List<GoodsReceiptDto>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Runs again when vendorId changes. It does not reset list or error first, so earlier results
    // stay visible until the new answer arrives.
    LaunchedEffect(vendorId) {
        try {
            val res = api.goodsReceipts("OPEN,PARTIAL", vendorId)
            if (res.isSuccessful) list = res.body()?.results.orEmpty() else error = res.problem()
        } catch (e: Exception) {
            error = "Can't reach the server."
        }
    }

    GaldavioDialog(
        title = "Goods received, bill to come",
        onDismiss = onDismiss,
        width = 560.dp,
        scrollable = true,
    ) {
        ErrorLine(error)
        when {
            // The spinner shows only while neither a list nor an error has arrived.
            list == null && error == null ->
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            // The message wording depends on whether the list was narrowed to one supplier.
            list != null && list!!.isEmpty() ->
                Text(
                    if (vendorId != null) "No goods from this supplier are waiting for their bill."
                    else "No goods are waiting for their bill.",
                    color = GaldavioColors.textSecondary, fontSize = 14.sp,
                )
            list != null ->
                Column {
                    // A divider is drawn before every row except the first.
                    list!!.forEachIndexed { index, r ->
                        if (index > 0) HorizontalDivider(color = GaldavioColors.borderSubtle)
                        ListRow(
                            title = r.vendorName ?: "Supplier",
                            meta = listOfNotNull(
                                r.number,
                                AccountDates.short(r.date.orEmpty()),
                                r.challanNumber?.takeIf { it.isNotBlank() }?.let { "challan $it" },
                            ).joinToString(" · "),
                            amount = formatIndianCurrencyDecimal(r.value ?: 0.0),
                            onClick = { onPick(r) },
                        )
                    }
                }
        }
    }
}

// Form for recording goods received from a supplier before the bill arrives: header with close
// button, supplier / challan / date fields, the received lines, notes and the save button,
// plus the supplier picker and the line editor dialogs.
@Composable
internal fun GoodsReceiptForm(onClose: (String?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { ApiClient.service }
    // Created once per form instance, so every Save attempt from this form, including retries
    // after a failure, sends the same clientUuid.
    val idempotencyKey = remember { UUID.randomUUID().toString() }

    // The State objects are kept alongside the delegates because goodsReceiptFormSave takes the
    // holders themselves: it reads current values at tap time and writes saving and error back.
    val vendorState = remember { mutableStateOf<PartyCacheEntity?>(null) }
    var vendor by vendorState
    var pickingVendor by remember { mutableStateOf(false) }
    val challanState = remember { mutableStateOf("") }
    var challanNo by challanState
    // Defaults to today's date in AccountDates' format. The field below lets it be edited as free
    // text.
    val receivedAtState = remember { mutableStateOf(AccountDates.today()) }
    var receivedAt by receivedAtState
    val notesState = remember { mutableStateOf("") }
    var notes by notesState
    val linesState = remember { mutableStateOf(listOf<GrnLine>()) }
    var lines by linesState
    // A non-null line opens ReceiptLineEditor for it.
    var editingLine by remember { mutableStateOf<GrnLine?>(null) }
    var pickingItem by remember { mutableStateOf(false) }

    val savingState = remember { mutableStateOf(false) }
    // While true, the save button is disabled and shows a spinner.
    val saving by savingState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState

    Column(Modifier.fillMaxSize().background(GaldavioColors.background)) {
        Row(
            Modifier.fillMaxWidth().background(GaldavioColors.surface).padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Closing with null passes no message. A successful save closes with a confirmation
            // text instead.
            IconButton(onClick = { onClose(null) }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = Lang.tr("Back")) }
            Column(Modifier.weight(1f)) {
                Text("New goods receipt", fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
                Text("Goods received, bill to come", fontSize = 12.sp, color = GaldavioColors.textSecondary)
            }
        }

        // fillMaxWidth followed by widthIn keeps the form at most 720dp wide on large screens.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().widthIn(max = 720.dp),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                // When no supplier is chosen, the secondary line is a single space, drawn in the
                // dimmer placeholder colour.
                Pick(
                    label = Lang.tr("Supplier") + " *", primary = vendor?.name ?: "",
                    secondary = vendor?.phone ?: " ",
                    secondaryPlaceholder = vendor == null,
                ) { pickingVendor = true }
            }
            item {
                OutlinedTextField(
                    value = challanNo, onValueChange = { challanNo = it }, label = { Text(Lang.tr("Supplier challan no.")) },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
            }
            // The date is plain text, and save sends it exactly as typed.
            item {
                OutlinedTextField(
                    value = receivedAt, onValueChange = { receivedAt = it }, label = { Text(Lang.tr("Received on") + " *") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
            }

            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(Lang.tr("Items") + " (${lines.size})", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    // The picked item is added (or its batchless line bumped) before the editor opens,
                    // so the editor works on a row already in the list. Dismissing the editor keeps
                    // that row; only Delete removes it.
                    TextButton(
                        onClick = { pickingItem = true },
                        enabled = !pickingVendor,
                    ) { Text(Lang.tr("Add item")) }
                }
            }
            // Keying by line.key keeps each row's identity stable when lines are edited, removed
            // or merged.
            items(lines, key = { it.key }) { line ->
                GoodsReceiptLine(line, onClick = { editingLine = line })
            }
            // The hint shows only while the receipt has no lines.
            if (lines.isEmpty()) item {
                Text(Lang.tr("Tap Add item to add a line to the receipt."), color = GaldavioColors.textSecondary, fontSize = 12.sp)
            }

            item {
                OutlinedTextField(
                    value = notes, onValueChange = { notes = it }, label = { Text(Lang.tr("Notes (optional)")) },
                    modifier = Modifier.fillMaxWidth(), minLines = 2,
                )
            }
        }

        Surface(color = GaldavioColors.surface, shadowElevation = 6.dp) {
            Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                ErrorLine(error)
                // Passes the State holders rather than their values, so the save reads what is
                // current at tap time and can write saving and error back.
                Button(
                    onClick = {
                        goodsReceiptFormSave(
                            scope,
                            vendorState,
                            linesState,
                            errorState,
                            savingState,
                            api,
                            idempotencyKey,
                            onClose,
                            receivedAtState,
                            challanState,
                            notesState,
                            context
                        )
                    },
                    enabled = !saving,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                ) {
                    // The spinner replaces the label while the save is in flight.
                    if (saving) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = Color.White)
                    else Text(Lang.tr("Save goods receipt"), fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }

    if (pickingVendor) {
        // Only VENDOR and WHOLESALER parties can be chosen, and a party created from here can only
        // be a VENDOR.
        PartyPicker(
            "Choose supplier",
            types = setOf("VENDOR", "WHOLESALER"),
            onPicked = { vendor = it; pickingVendor = false },
            onDismiss = { pickingVendor = false },
            createTypes = setOf("VENDOR"),
        )
    }
    if (pickingItem) {
        // The picker shows purchase prices.
        ItemPicker({ pickingItem = false }, price = ItemPrice.PURCHASE) { p ->
            pickingItem = false
            goodsReceiptFormAdd(linesState, p)
            // This finds the row the add just created or bumped, because goodsReceiptFormAdd
            // targets the last batchless line of the same product. The delegate already reads the
            // updated list.
            editingLine = lines.last { it.product.id == p.id && it.batch.isBlank() }
        }
    }
    val editing = editingLine
    // The editor works on a snapshot of the line. Its result is matched back into the list by key.
    if (editing != null) {
        ReceiptLineEditor(
            line = editing,
            onDismiss = { editingLine = null },
            onDelete = {
                lines = lines.filter { it.key != editing.key }
                editingLine = null
            },
            onUpdate = { upd ->
                lines = lines.map { if (it.key == editing.key) upd else it }
                editingLine = null
            },
        )
    }
}

fun readVendor(state: MutableState<PartyCacheEntity?>): PartyCacheEntity? = state.value

private fun writeVendor(state: MutableState<PartyCacheEntity?>, entity: PartyCacheEntity?) {
    state.value = entity
}

fun readPicking(state: MutableState<Boolean>): Boolean = state.value

fun writePicking(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readChallan(state: MutableState<String>): String = state.value

fun writeChallan(state: MutableState<String>, value: String) {
    state.value = value
}

fun readDate(state: MutableState<String>): String = state.value

fun writeDate(state: MutableState<String>, value: String) {
    state.value = value
}

fun readNotes(state: MutableState<String>): String = state.value

fun writeNotes(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readLines(state: MutableState<List<GrnLine>>): List<GrnLine> = state.value

private fun writeLines(state: MutableState<List<GrnLine>>, value: List<GrnLine>) {
    state.value = value
}

fun readEditing(state: MutableState<GrnLine?>): GrnLine? = state.value

fun writeEditing(state: MutableState<GrnLine?>, value: GrnLine?) {
    state.value = value
}

fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Add a product as a line, or bump its qty if it's already there with no batch.
fun goodsReceiptFormAdd(lines: MutableState<List<GrnLine>>, p: ProductCacheEntity, n: Double = 1.0) {
    val current = readLines(lines)
    // Only a batchless line can absorb the new quantity. A line with a batch is never merged into,
    // and a new row is appended instead.
    val idx = current.indexOfLast { it.product.id == p.id && it.batch.isBlank() }
    val next = if (idx >= 0) {
        val list = current.toMutableList()
        val ln = list[idx]
        // qty is text, and unparseable text counts as 0. So "2.5" becomes "3.5" and "abc" becomes
        // "1"; a sum of exactly 0 becomes "" through plainNumber.
        list[idx] = ln.copy(qty = plainNumber((list[idx].qty.toDoubleOrNull() ?: 0.0) + n))
        list
    } else {
        // A new line starts with quantity "1" for the default n, and its other fields keep
        // GrnLine's defaults.
        current + GrnLine(product = p, qty = plainNumber(n))
    }
    writeLines(lines, next)
}

// Validate, then save the receipt.
private fun goodsReceiptFormSave(
    scope: CoroutineScope,
    vendor: MutableState<PartyCacheEntity?>,
    lines: MutableState<List<GrnLine>>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    api: ApiService,
    uuid: String,
    onClose: (String) -> Unit,
    date: MutableState<String>,
    challan: MutableState<String>,
    notes: MutableState<String>,
    context: Context,
) {
    val vendorValue = readVendor(vendor)
    // The first failing rule wins, checked in order: supplier, then at least one line, then
    // quantities.
    val message = when {
        vendorValue == null -> "Choose the supplier."
        readLines(lines).isEmpty() -> "Add the items that came."
        // A blank or unparseable quantity counts as 0 and fails, just like a negative one.
        readLines(lines).any { (it.qty.toDoubleOrNull() ?: 0.0) <= 0 } -> "Every line needs a quantity."
        else -> null
    }
    writeError(error, message)
    // The null check also lets the code below use vendorValue as non-null.
    if (readError(error) != null || vendorValue == null) return
    // Set before launching, so the button disables on this tap and a second tap cannot start
    // another save.
    writeBusy(busy, true)
    scope.launch {
        try {
            // Lines are read inside the coroutine. A blank rate is sent as null, a blank expiry as
            // null, and the batch is trimmed.
            val sent = readLines(lines).map {
                GoodsReceiptLineRequest(
                    productId = it.product.id,
                    quantity = it.qty.toDoubleOrNull() ?: 0.0,
                    rate = it.rate.toDoubleOrNull(),
                    batchNumber = it.batch.trim(),
                    expiryDate = it.expiry.takeIf { d -> d.isNotBlank() },
                )
            }
            // The branch comes from DeviceBranch.id, challan and notes are trimmed, and clientUuid
            // is the form's fixed key.
            val res = api.createGoodsReceipt(
                CreateGoodsReceiptRequest(
                    vendorId = vendorValue.id,
                    branchId = DeviceBranch.id,
                    date = readDate(date),
                    challanNumber = readChallan(challan).trim(),
                    notes = readNotes(notes).trim(),
                    clientUuid = uuid,
                    items = sent
                )
            )
            if (res.isSuccessful) {
                // The receipt's in — pull the catalogue again so this tablet's
                // on-hand figures reflect it.
                runCatching { refreshCatalog(context.applicationContext) }
                // Bump the change counter so views that watch it load again.
                GoodsReceiptFlow.changed++
                onClose(Lang.tr("Goods receipt saved and stock added."))
            } else writeError(error, res.problem())
        } catch (e: Exception) {
            // Any exception, whether from the request or anything else in the block, is shown as
            // "not saved".
            writeError(error, "Can't reach the server. The receipt wasn't saved.")
        }
        // Reached after success and after failure alike, so the button is enabled again in both
        // cases.
        writeBusy(busy, false)
    }
}

/** A form field that opens a picker: [label] above the chosen [primary] value and a [secondary] line. */
@Composable
private fun Pick(label: String, primary: String, secondary: String, secondaryPlaceholder: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        color = GaldavioColors.surface,
        border = BorderStroke(1.dp, GaldavioColors.border),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(label, color = GaldavioColors.textSecondary, fontSize = 12.sp)
            // A blank primary value shows the "Tap to choose" prompt instead.
            Text(primary.ifBlank { Lang.tr("Tap to choose") }, color = GaldavioColors.textPrimary, fontSize = 15.sp,
                fontWeight = FontWeight.Medium)
            // The placeholder flag dims the secondary line.
            Text(secondary, color = if (secondaryPlaceholder) GaldavioColors.textTertiary else GaldavioColors.textSecondary,
                fontSize = 12.sp)
        }
    }
}

/** One received line of the form; tapping it opens the line editor. */
@Composable
private fun GoodsReceiptLine(line: GrnLine, onClick: () -> Unit) {
    // meta reads like "3 kg · batch B7 · expires <date>", with the quantity shown as its raw text.
    // A blank or unparseable rate passes null as the amount.
    ListRow(
        title = line.product.name,
        meta = listOfNotNull(
            "${line.qty} ${line.product.uom.lowercase()}",
            line.batch.takeIf { it.isNotBlank() }?.let { "batch $it" },
            line.expiry.takeIf { it.isNotBlank() }?.let { "expires $it" },
        ).joinToString(" · "),
        amount = line.rate.toDoubleOrNull()?.let { formatIndianCurrencyDecimal(it) },
        onClick = onClick,
    )
}

/** Edits one received line: quantity, rate, batch and expiry. */
@Composable
private fun ReceiptLineEditor(line: GrnLine, onDismiss: () -> Unit, onDelete: () -> Unit, onUpdate: (GrnLine) -> Unit) {
    // Keyed by line.key so opening a different line resets the fields. Edits stay local until
    // Done.
    var qty by remember(line.key) { mutableStateOf(line.qty) }
    var rate by remember(line.key) { mutableStateOf(line.rate) }
    var batch by remember(line.key) { mutableStateOf(line.batch) }
    var expiry by remember(line.key) { mutableStateOf(line.expiry) }
    GaldavioDialog(line.product.name, onDismiss, subtitle = line.product.uom) {
        NumberField(qty, { qty = it }, "Quantity received", Modifier.fillMaxWidth())
        NumberField(rate, { rate = it }, "Rate (optional)", Modifier.fillMaxWidth())
        TextLine(batch, { batch = it }, "Batch (optional)")
        DateField("Expiry (optional)", expiry, { expiry = it }, Modifier.fillMaxWidth())
        // Delete hands back to the caller, which removes the line by key.
        TextButton(onClick = onDelete) { Text("Delete line", color = GaldavioColors.dangerRed) }
        // Done copies the four edited fields onto the line, keeping its product and key. Dismiss
        // discards the edits.
        GaldavioDialogActions(onDismiss, "Done", { onUpdate(line.copy(qty = qty, rate = rate, batch = batch, expiry = expiry)) })
    }
}

/** A short toast in the app's language. */
internal object AppToast {
    /**
     * Every message passes through Lang.tr, including server problem texts, so callers pass
     * English text.
     */
    fun show(context: Context, message: String) = Toast.makeText(context, Lang.tr(message), Toast.LENGTH_SHORT).show()
}
