/*
 * Shows the documents waiting for an e-way bill and the e-way bills already made, with dialogs
 * that prepare the portal file, record the EWB number and record a cancellation. Three nullable
 * state values decide which dialog shows: a non-null value opens its dialog, and setting it back
 * to null closes it. Tapping a pending row sets preparing. PrepareDialog then passes the form to
 * vm.prepare, and its onReady callback returns an id that share turns into downloaded JSON bytes
 * for the share sheet. The view model's pending, bills, loading, error and message drive
 * everything that is displayed.
 */
package com.galdavio.pos.ui.ewaybill

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.EWayBillDto
import com.galdavio.pos.data.remote.EWayPending
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.ListRow
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.components.shareBytes
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * E-way bills: the portal file is made here, uploaded on ewaybillgst.gov.in,
 * and the portal's answer (the EWB number, and later any cancellation) is
 * typed back in.
 */
@Composable
fun EWayBillScreen(viewModel: EWayBillViewModel, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    // Once the toast is shown, message is set back to null so the same text does not show again on
    // a later recomposition.
    ToastOn(viewModel.message) { viewModel.message = null }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var preparing by remember { mutableStateOf<EWayPending?>(null) }
    // Held as a MutableState object instead of only a delegated var so the holder itself can be
    // passed to EWayBillCardContent. This function still reads it through the numbering delegate,
    // so a write from either side changes which dialog shows.
    val numberingState = remember { mutableStateOf<EWayBillDto?>(null) }
    var numbering by numberingState
    // Kept as a holder for the same reason as numberingState, so the card content can be handed
    // the cancel dialog's state.
    val cancellingState = remember { mutableStateOf<EWayBillDto?>(null) }
    var cancelling by cancellingState

    // Downloads the portal JSON for [id] and hands it to the share sheet.
    fun share(id: String, name: String): Job = scope.launch {
        val bytes = viewModel.portalFile(id)
        if (bytes != null) shareBytes(
            context, bytes, "EWB_$name.json",
            "application/json", "Upload on ewaybillgst.gov.in",
        ) else viewModel.message = "Couldn't download the file."
    }

    preparing?.let { d ->
        PrepareDialog(
            d, viewModel, { preparing = null },
            onReady = { id ->
                preparing = null
                share(id, d.number)
            },
        )
    }
    numbering?.let { e -> NumberDialog(e, viewModel) { numbering = null } }
    cancelling?.let { e -> CancelDialog(e, viewModel) { cancelling = null } }

    Column(modifier.fillMaxSize().background(GaldavioColors.background)) {
        ScreenHeader("E-way bills", onBack, working = viewModel.loading)
        LazyColumn(
            Modifier.fillMaxSize().pageInsets(),
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Text("E-way bill", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Only for moving goods worth ₹50,000 or more. Make the JSON file here, upload it on " +
                        "ewaybillgst.gov.in, then type the EWB number it gives you back in.",
                    color = GaldavioColors.textSecondary, fontSize = 13.sp,
                )
            }

            item { PendingHeader() }
            if (viewModel.pending.isEmpty()) item { NoPendingNote() }
            // Kind and id are joined into one key so that documents of different kinds with the
            // same id stay distinct. For example, INVOICE 7 gives "INVOICE7" and CHALLAN 7 gives
            // "CHALLAN7". LazyColumn rejects duplicate keys.
            items(viewModel.pending, key = { it.kind + it.id }) { doc ->
                PendingRow(doc) { preparing = doc }
            }

            item { BillsHeader() }
            if (viewModel.bills.isEmpty()) item { NoBillsNote() }
            items(viewModel.bills, key = { it.id }) { bill ->
                Panel { EWayBillCardContent(bill, scope, viewModel, context, numberingState, cancellingState)(this) }
            }

            item { ScreenFooter() }
        }
    }
}

@Composable
private fun PrepareDialog(d: EWayPending, vm: EWayBillViewModel, onDismiss: () -> Unit, onReady: (String) -> Unit) {
    // The fields are remembered inside the dialog, and the dialog leaves composition when
    // preparing is null, so each opening starts with blank fields.
    var distance by remember { mutableStateOf("") }
    var vehicle by remember { mutableStateOf("") }
    var tid by remember { mutableStateOf("") }
    var tname by remember { mutableStateOf("") }
    var lr by remember { mutableStateOf("") }
    // A value that does not parse as a number is shown as zero rupees instead of failing.
    GaldavioDialog("E-way bill for ${d.number}", onDismiss, subtitle = inr(d.value.toDoubleOrNull() ?: 0.0), width = 520.dp, scrollable = true) {
        NumberField(
            distance, { distance = it },
            "Distance (km), as the portal shows between the pincodes",
            Modifier.fillMaxWidth(), false,
        )
        // The vehicle number is uppercased on every keystroke, so the value sent to prepare is
        // already uppercase.
        TextLine(vehicle, { vehicle = it.uppercase() }, "Vehicle no. (e.g. DL01AB1234)")
        Text(
            "Using a transporter? Their ID lets them add the vehicle later.",
            color = GaldavioColors.textTertiary, fontSize = 12.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            TextLine(tid, { tid = it.uppercase() }, "Transporter ID", Modifier.weight(1f))
            TextLine(tname, { tname = it }, "Transporter", Modifier.weight(1f))
        }
        TextLine(lr, { lr = it }, "LR / docket no. (optional)")
        ErrorLine(vm.error)
        GaldavioDialogActions(
            onDismiss = onDismiss,
            confirmLabel = "Make portal file",
            onConfirm = { vm.prepare(d, distance, vehicle, tid, tname, lr, onReady) },
            confirmEnabled = (distance.toIntOrNull() ?: 0) > 0 && (vehicle.isNotBlank() || tid.isNotBlank()) && !vm.loading,
        )
    }
}

@Composable
private fun NumberDialog(e: EWayBillDto, vm: EWayBillViewModel, onDismiss: () -> Unit) {
    var no by remember { mutableStateOf("") }
    GaldavioDialog("EWB number", onDismiss, subtitle = e.documentNumber) {
        // Input past 12 characters is cut off, so a pasted 14-character value keeps its first 12.
        // Save is enabled only at exactly 12.
        NumberField(no, { no = it.take(12) }, "12-digit e-way bill number", Modifier.fillMaxWidth(), false)
        GaldavioDialogActions(
            onDismiss = onDismiss,
            confirmLabel = "Save",
            onConfirm = { vm.number(e, no, onDismiss) },
            confirmEnabled = no.length == 12,
        )
    }
}

@Composable
private fun CancelDialog(e: EWayBillDto, vm: EWayBillViewModel, onDismiss: () -> Unit) {
    var reason by remember { mutableStateOf("") }
    // The title uses ewbNumber, so this dialog is meant for bills that already have a number
    // recorded.
    GaldavioDialog("Cancel EWB ${e.ewbNumber}", onDismiss) {
        Text(
            "Cancel it on the portal first (within 24 hours), then record it here.",
            color = GaldavioColors.textSecondary, fontSize = 13.sp,
        )
        TextLine(reason, { reason = it }, "Reason")
        GaldavioDialogActions(
            onDismiss = onDismiss,
            confirmLabel = "Mark cancelled",
            destructive = true,
            onConfirm = { vm.cancel(e, reason, onDismiss) },
            confirmEnabled = reason.isNotBlank(),
        )
    }
}

/**
 * Any kind other than INVOICE or CHALLAN, including an empty or unknown value, is labelled "Branch
 * transfer".
 */
internal fun kindLabel(k: String) = when (k) {
    "INVOICE"  -> "Bill"
    "CHALLAN"  -> "Challan"
    else       -> "Branch transfer"
}

@Composable
private fun PendingHeader() =
    Text("Waiting for an e-way bill", color = GaldavioColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)

/**
 * Added as its own lazy item, and only when pending is empty, so the list still has content below
 * the header.
 */
@Composable
private fun NoPendingNote() =
    Text("No bills, challans or transfers are waiting for one.", color = GaldavioColors.textSecondary, fontSize = 13.sp)

/** A bill, challan or transfer that needs an e-way bill; tapping it prepares one. */
@Composable
private fun PendingRow(d: EWayPending, onClick: () -> Unit) =
    ListRow("${kindLabel(d.kind)} ${d.number}", AccountDates.short(d.date), inr(d.value.toDoubleOrNull() ?: 0.0), onClick)

@Composable
private fun BillsHeader() =
    Text("E-way bills", color = GaldavioColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)

@Composable
private fun NoBillsNote() =
    Text("No e-way bills made yet.", color = GaldavioColors.textSecondary, fontSize = 13.sp)

/**
 * This is fixed guidance text; the screen works out no validity date from the distance entered.
 */
@Composable
private fun ScreenFooter() =
    Text("An e-way bill is valid for a day per 200 km of distance.", color = GaldavioColors.textTertiary, fontSize = 12.sp)
