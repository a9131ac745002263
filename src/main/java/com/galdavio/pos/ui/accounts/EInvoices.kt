/*
 * Shows the invoices for one month that need e-invoicing, and lets the user export them for bulk
 * upload on the GST portal, upload the portal's result file, fix buyer details, or ask for an IRN
 * directly. All data comes from EInvoiceViewModel.state, and every action calls back into the view
 * model, which then publishes new state that recomposes the screen. The first composition loads
 * the data, and each month chip reloads it. The file picker, the shop profile dialog and the buyer
 * dialog are all driven from here: the buyer dialog opens whenever the state holds a row in
 * fixing, and the profile dialog opens from a local flag.
 */
package com.galdavio.pos.ui.accounts

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.galdavio.pos.data.remote.EInvoiceRowDto
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.settings.ShopProfileDialog
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * Maps status codes to user-facing labels; a status missing from this map is shown as its raw code
 * by the elvis fallback in the row item.
 */
private val STATUS_LABEL = mapOf(
    "PENDING" to "Not sent",
    "EXPORTED" to "Waiting for IRN",
    "GENERATED" to "IRN received",
    "CANCELLED" to "Cancelled",
)

@Composable
fun EInvoicesView(viewModel: EInvoiceViewModel = viewModel()) {
    // Every new state emitted by the view model recomposes the whole screen, so the buttons,
    // banners and rows always reflect one consistent snapshot.
    val s by viewModel.state.collectAsState()
    val ctx = LocalContext.current

    // GetContent returns null when the user backs out of the picker, so only a real selection is
    // forwarded, together with the context the view model needs to read the uri.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.uploadResult(ctx, uri)
    }
    // Kept local rather than in the view model; plain remember keeps it across recompositions but
    // not across a configuration change.
    var editProfile by remember { mutableStateOf(false) }

    // The Unit key makes this run once, when the screen enters composition; later reloads come
    // from the chips, from saving the shop profile, or from the view model itself.
    LaunchedEffect(Unit) { viewModel.load() }

    Column {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Three chips for offsets 0, 1 and 2; a chip is highlighted when its offset equals
            // s.monthsBack, and tapping it reloads with that offset.
            for (m in 0..2) {
                FilterChip(
                    selected = s.monthsBack == m,
                    onClick = { viewModel.load(m) },
                    label = { Text(AccountDates.monthName(m)) },
                )
            }
            // Takes all spare width, so the spinner and both buttons sit at the right end of the
            // row.
            Spacer(Modifier.weight(1f))

            if (s.busy) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            }

            // Upload the IRN result file downloaded from the portal
            OutlinedButton(
                onClick = { picker.launch("*/*") },
                shape = RoundedCornerShape(10.dp),
            ) {
                Icon(Icons.Default.FileUpload, null, Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Upload IRN result")
            }

            // Export the selected invoices for bulk upload on the portal
            Button(
                onClick = { viewModel.export(ctx) },
                enabled = s.selected.isNotEmpty() && !s.busy,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GaldavioColors.primaryBlue),
            ) {
                Icon(Icons.Default.FileDownload, null, Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                // The button is disabled while nothing is selected or a job is running, and the
                // label counts the selection, so with three rows ticked it reads "Export 3 for
                // portal".
                Text(
                    if (s.selected.isEmpty()) "Export for portal"
                    else "Export ${s.selected.size} for portal"
                )
            }
        }

        Text(
            "1. Tick invoices and export.  " +
                "2. On einvoice1.gst.gov.in → e-Invoice → Bulk Upload, upload the file.  " +
                "3. Download the result (JSON) and upload it here. The IRN and QR then print on the invoice.",
            modifier = Modifier.padding(horizontal = 16.dp),
            color = GaldavioColors.textTertiary,
            fontSize = 12.sp,
        )

        // Error and message are separate fields, so both banners can show at once, and either
        // Dismiss calls the same dismiss().
        s.error?.let {
            Banner(it, GaldavioColors.dangerRed) { viewModel.dismiss() }
        }
        s.message?.let {
            Banner(it, GaldavioColors.successGreen) { viewModel.dismiss() }
        }

        HorizontalDivider(
            Modifier.padding(top = 8.dp),
            color = GaldavioColors.border,
        )

        // Copied into a local val so the when branches can smart-cast; null means not loaded yet,
        // which is distinct from an empty list.
        val rows = s.rows
        when {
            rows == null -> {
                Text(
                    "Loading…",
                    Modifier.padding(24.dp),
                    color = GaldavioColors.textSecondary,
                )
            }
            rows.isEmpty() -> {
                Text(
                    "No B2B tax invoices this month. E-invoices are only for sales to " +
                        "customers with a GSTIN.",
                    Modifier.padding(24.dp),
                    color = GaldavioColors.textSecondary,
                )
            }
            else -> LazyColumn {
                // The header comes first, and rows are keyed by invoice id, so item state and
                // scroll position stay with the same invoice when the list changes.
                item { EInvoicesHeaderItem(viewModel) }
                items(rows, key = { it.id }) { row ->
                    EInvoicesRowItem(row, viewModel, s, onEditProfile = { editProfile = true })
                }
            }
        }
    }

    if (editProfile) {
        // Saving shop details reloads the list, because the problems shown on a row can depend on
        // those details.
        ShopProfileDialog(onDismiss = { editProfile = false }, onSaved = { viewModel.load() })
    }

    // Fix buyer details
    val fix = s.fixing
    // The dialog stays open as long as the state holds a row to fix; both closing paths clear it
    // through openFix(null).
    if (fix != null) BuyerDetailsDialog(fix, viewModel)
}

@Composable
private fun Banner(text: String, color: Color, onClose: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f), color = color, fontSize = 13.sp)
        TextButton(onClose) { Text("Dismiss") }
    }
}

@Composable
private fun BuyerDetailsDialog(row: EInvoiceRowDto, vm: EInvoiceViewModel) {
    // Each field is seeded once from the row when the dialog enters composition, and edits stay
    // local until Save.
    var gstin by remember { mutableStateOf(row.buyerGstin) }
    var addr by remember { mutableStateOf(row.buyerAddress) }
    var city by remember { mutableStateOf(row.buyerCity) }
    var pin by remember { mutableStateOf(row.buyerPincode) }

    GaldavioDialog(
        title = "${row.buyer}: details for e-invoice",
        onDismiss = { vm.openFix(null) },
        subtitle = row.problems.joinToString(" "),
        width = 600.dp,
    ) {
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Input is upper-cased and cut to 15 characters, so pasting 16 characters keeps only
            // the first 15.
            OutlinedTextField(
                gstin, { gstin = it.uppercase().take(15) },
                Modifier.fillMaxWidth(), label = { Text("GSTIN") }, singleLine = true,
                shape = RoundedCornerShape(10.dp),
            )
            OutlinedTextField(
                addr, { addr = it }, Modifier.fillMaxWidth(), label = { Text("Address") },
                shape = RoundedCornerShape(10.dp),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedTextField(
                    city, { city = it }, Modifier.weight(1f), label = { Text("City") }, singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                )
                // Only digits are kept, up to six, so typing "56 00-01x" leaves "560001".
                OutlinedTextField(
                    pin, { v -> pin = v.filter { it.isDigit() }.take(6) }, Modifier.width(160.dp),
                    label = { Text("PIN code") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    shape = RoundedCornerShape(10.dp),
                )
            }
        }

        // Save is enabled only with exactly 15 GSTIN characters, a non-blank address, a city of at
        // least 3 characters and a 6-digit PIN; for example, "Goa" passes the city check.
        val can = gstin.length == 15 && addr.isNotBlank() && city.length >= 3 && pin.length == 6
        // Save hands the original row together with the edited values to the view model; Cancel
        // behaves like dismissing the dialog.
        GaldavioDialogActions(
            onCancel = { vm.openFix(null) },
            onConfirm = { vm.saveBuyer(row, gstin, addr, city, pin) },
            confirmLabel = "Save",
            confirmEnabled = can,
        )
    }
}

/** Select every invoice that is ready to export. */
@Composable
private fun EInvoicesHeaderItem(viewModel: EInvoiceViewModel) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { viewModel.selectAllReady() }) { Text("Select all ready") }
    }
}

/** One invoice: tick to export, its status, what stops it and the fixes. */
@Composable
private fun EInvoicesRowItem(row: EInvoiceRowDto, viewModel: EInvoiceViewModel, s: EInvoiceUiState, onEditProfile: () -> Unit) {
    // Readiness is decided by the view model for each row, and it controls both the checkbox and
    // the "Get IRN now" button.
    val ready = viewModel.ready(row)
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.Top) {
        // A row that is not ready cannot be ticked; the tick mark comes from whether the row's id
        // is in s.selected.
        Checkbox(checked = row.id in s.selected, onCheckedChange = { viewModel.toggle(row) }, enabled = ready)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("${row.number} · ${row.buyer}", color = GaldavioColors.textPrimary, fontSize = 14.sp)
            // Joins the short date and status label, plus the first 12 characters of the IRN
            // followed by an ellipsis when an IRN is present.
            Text(
                "${AccountDates.short(row.date)} · ${STATUS_LABEL[row.status] ?: row.status}" +
                    (row.irn.takeIf { it.isNotBlank() }?.let { " · IRN ${it.take(12)}…" } ?: ""),
                color = GaldavioColors.textSecondary, fontSize = 12.sp,
            )
            (row.problems + row.error.takeIf { it.isNotBlank() }).filterNotNull().forEach {
                // Each problem and a non-blank error get their own amber line; takeIf turns a
                // blank error into null, which filterNotNull then drops.
                Text(it, color = GaldavioColors.warningAmber, fontSize = 12.sp)
            }
            Row {
                // The fix buttons appear only while the row has problems; "Shop details" raises
                // the screen-level profile flag through the callback.
                if (row.problems.isNotEmpty()) {
                    TextButton(onClick = { viewModel.openFix(row) }) { Text("Fix buyer") }
                    TextButton(onClick = onEditProfile) { Text("Shop details") }
                }
                // Shown only for ready rows, and disabled while any job is running, to avoid
                // starting a second request.
                if (ready) TextButton(onClick = { viewModel.generateViaApi(row) }, enabled = !s.busy) { Text("Get IRN now") }
            }
        }
        Text(money(row.total), color = GaldavioColors.textPrimary, fontSize = 14.sp)
    }
    HorizontalDivider(color = GaldavioColors.borderSubtle)
}
