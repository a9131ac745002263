/*
 * Two Compose dialogs built on the shared PrinterService: one previews and prints a single
 * invoice, the other edits printer settings. ThermalReceiptPreviewDialog turns the invoice into
 * monospace text at the saved paper width, and offers printing, copying, sharing and opening a
 * PDF. PrinterSettingsDialog loads the saved width, auto-print flag, printer and device lists into
 * local state, and writes every choice straight back to PrinterService as it is tapped. Both
 * dialogs collect PrinterService.isPrinting and printStatusMessage, so print progress and status
 * show in whichever dialog is open. Shop details and the UPI id are read from ShopProfile when a
 * button is tapped, not when the dialog opens.
 */
package com.galdavio.pos.ui.printer

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BluetoothConnected
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocalPrintshop
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.SettingsInputHdmi
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.galdavio.pos.data.remote.InvoiceResponse
import com.galdavio.pos.hardware.printer.PrinterConnectionType
import com.galdavio.pos.hardware.printer.PrinterService
import com.galdavio.pos.hardware.printer.ThermalPrinterManager
import com.galdavio.pos.ui.components.GaldavioAlertDialog
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlinx.coroutines.launch

/**
 * Shared composables for previewing and configuring thermal printers.
 */

@Composable
fun ThermalReceiptPreviewDialog(invoice: InvoiceResponse,
    upiQrUrl: String? = null,
    customerPhone: String? = null,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the dialog leaves composition, so
    // dismissing it mid-print cancels the coroutine waiting on PrinterService.print.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // remember has no key, so the width is read once when the dialog first composes; a change made
    // in PrinterSettingsDialog takes effect the next time this dialog opens.
    val cols = remember { PrinterService.getPaperWidthCols(context) }
    // Keyed on invoice only, so the text is rebuilt only when a different invoice is passed; cols
    // is already fixed for the dialog's lifetime. This text is for display and Copy, and is
    // generated separately from the payload sent to the printer.
    val receiptText = remember(invoice) {
        ThermalPrinterManager.generateReceiptTextPreview(invoice, paperWidthCols = cols)
    }

    // These come from shared flows in PrinterService, so a print started from anywhere in the app
    // disables the Print button and updates the banner here.
    val isPrinting by PrinterService.isPrinting.collectAsState()
    val statusMsg  by PrinterService.printStatusMessage.collectAsState()

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .heightIn(max = 680.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = GaldavioColors.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                // ── Header bar ────────────────────────────────────────────
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("Receipt Preview", color = GaldavioColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Surface(
                        color = GaldavioColors.surfaceVariant,
                        shape = RoundedCornerShape(6.dp)
                    ) {
                        // Any width other than 32 is labelled 80mm, so a saved width of 48 shows
                        // "80mm · 48 cols" and 32 shows "58mm · 32 cols".
                        Text(
                            "${if (cols == 32) "58mm" else "80mm"} · ${cols} cols",
                            color = GaldavioColors.textSecondary,
                            fontSize = 10.sp,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
                        )
                    }
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, null, tint = GaldavioColors.textSecondary) }
                }
                Text("Gujarati + English supported via thermal printer", color = GaldavioColors.textTertiary, fontSize = 10.sp)
                Spacer(modifier = Modifier.height(12.dp))

                // ── Status ────────────────────────────────────────────────
                if (statusMsg != null) {
                    // The banner appears only while PrinterService holds a non-null message, and
                    // uses the success colour and check icon for every message it shows.
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                        color = GaldavioColors.successGreen.copy(alpha = 0.1f),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.CheckCircle, null, tint = GaldavioColors.successGreen, modifier = Modifier.size(16.dp))
                            Spacer(modifier = Modifier.width(8.dp))
                            // statusMsg is a delegated property, so Kotlin cannot smart-cast it
                            // after the null check above; the fallback is needed to get a non-null
                            // String.
                            Text(statusMsg ?: "", color = GaldavioColors.successGreen, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }

                // ── Receipt text preview ──────────────────────────────────
                Surface(
                    modifier = Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(8.dp)),
                    color = Color.White,
                    border = BorderStroke(1.dp, GaldavioColors.border)
                ) {
                    // The surrounding Surface is weighted, so it takes the height left after the
                    // header, status and actions inside the card's 680dp cap; long receipts scroll
                    // here while the buttons stay visible.
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()).padding(12.dp)
                    ) {
                        // Monospace keeps the columns aligned as generated for cols characters per
                        // line; the narrower 32-column paper gets a 9sp font and any other width
                        // 10sp.
                        Text(
                            text = receiptText,
                            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                            fontSize = if (cols == 32) 9.sp else 10.sp,
                            lineHeight = 13.sp,
                            color = Color.Black
                        )
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))

                // ── Actions ───────────────────────────────────────────────
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Button(
                        onClick = {
                            scope.launch {
                                // The printed payload is generated fresh from the invoice with the
                                // UPI QR link, which the preview text never receives. Only a
                                // successful Result closes the dialog; on failure it stays open so
                                // the status message from PrinterService can be read and the user
                                // can retry.
                                val ok = PrinterService.print(
                                    context = context,
                                    payload = ThermalPrinterManager.generateTaxInvoiceReceipt(invoice, paperWidthCols = cols, upiQrUrl = upiQrUrl),
                                ).isSuccess
                                if (ok) onDismiss()
                            }
                        },
                        enabled = !isPrinting,
                        modifier = Modifier.fillMaxWidth(0.75f).height(48.dp),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = GaldavioColors.primaryBlue)
                    ) {
                        // While isPrinting is true the button is disabled and shows a spinner, so
                        // a second print cannot be started from here until PrinterService clears
                        // the flag.
                        if (isPrinting) {
                            CircularProgressIndicator(color = Color.White, modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                            Spacer(modifier = Modifier.width(8.dp))
                        }
                        Icon(Icons.Default.Print, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Print", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    }

                    Spacer(Modifier.height(8.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Copies the preview string, not the printer payload, so the clipboard
                        // text has no QR code.
                        OutlinedButton(
                            onClick = { clipboard.setText(AnnotatedString(receiptText)) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(10.dp)
                        ) {
                            Icon(Icons.Outlined.ContentCopy, null, modifier = Modifier.size(14.dp))
                            Spacer(Modifier.width(4.dp))
                            Text("Copy", fontSize = 12.sp)
                        }
                        // The file name keeps the first 12 characters of the invoice number and
                        // turns slashes into dashes, since a slash would act as a path separator.
                        // Example: "GS/07/12345678" is cut to "GS/07/123456" and becomes
                        // "Invoice_GS-07-123456.pdf". A null customerPhone becomes an empty
                        // contact.
                        OutlinedButton(
                            onClick = {
                                shareInvoicePdf(
                                    context = context,
                                    invoice = invoice,
                                    fileName = "Invoice_${invoice.invoiceNumber.take(12).replace("/", "-")}.pdf",
                                    shopName = ShopProfile.getShopName(context),
                                    shopGstin = ShopProfile.getGstNumber(context),
                                    customerContact = customerPhone?.trim().orEmpty(),
                                    forceShare = true,
                                )
                            },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(10.dp)
                        ) {
                            Icon(Icons.Default.Share, null, modifier = Modifier.size(14.dp))
                            Spacer(Modifier.width(4.dp))
                            Text("Share PDF", fontSize = 12.sp)
                        }
                        // Shop details are read at tap time, so profile edits apply
                        // to the next PDF without reopening.
                        OutlinedButton(
                            onClick = { openInvoicePdf(context, invoice, ShopProfile.getShopName(context), ShopProfile.getGstNumber(context)) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(10.dp)
                        ) {
                            Icon(Icons.Default.PictureAsPdf, null, modifier = Modifier.size(14.dp))
                            Spacer(Modifier.width(4.dp))
                            Text("PDF", fontSize = 12.sp)
                        }
                        // Close stays enabled during printing; dismissing then cancels the
                        // coroutine launched above through the composition scope.
                        Button(
                            onClick = onDismiss,
                            enabled = true,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = GaldavioColors.primaryBlue)
                        ) { Text("Close") }
                    }
                }
            }
        }
    }
}

/**
 * No draft or cancel step: each tile, switch and printer row persists its choice through
 * PrinterService the moment it is tapped, and Done only dismisses.
 */
@Composable
fun PrinterSettingsDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope   = rememberCoroutineScope()

    // Each value is read from PrinterService once and then held in local state, so taps update the
    // UI at once while the same value is written to storage alongside.
    var selectedCols  by remember { mutableStateOf(PrinterService.getPaperWidthCols(context)) }
    var autoPrint     by remember { mutableStateOf(PrinterService.isAutoPrintEnabled(context)) }
    var savedAddress  by remember { mutableStateOf(PrinterService.getSavedPrinterAddress(context)) }
    var savedName     by remember { mutableStateOf(PrinterService.getSavedPrinterName(context)) }
    var pairedPrinters by remember { mutableStateOf(PrinterService.getPairedBluetoothPrinters(context)) }

    // The callback ignores which permissions were granted and simply re-reads the paired list, so
    // the list fills in as soon as the user grants access.
    val btPermLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { pairedPrinters = PrinterService.getPairedBluetoothPrinters(context) }

    // Runs once when the dialog enters composition. The runtime request is made only on Android 12
    // (API S) and later, where BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions; on
    // older versions nothing is requested here.
    LaunchedEffect(Unit) {
        if (!PrinterService.hasBluetoothPermission(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            btPermLauncher.launch(arrayOf(android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN))
        }
    }

    // Captured once per dialog; a printer plugged in while the dialog is open appears only after
    // it is reopened.
    val usbPrinters = remember { PrinterService.getConnectedUsbPrinters(context) }

    val isPrinting by PrinterService.isPrinting.collectAsState()
    val statusMsg  by PrinterService.printStatusMessage.collectAsState()

    GaldavioAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Printer Settings") },
        containerColor = GaldavioColors.surface,
        shape = RoundedCornerShape(16.dp),
        buttons = {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Uses the width picked here, which is already saved. The QR is only added when a
                // UPI id is set, and it is built with a zero amount. The UPI id is read at tap
                // time.
                OutlinedButton(
                    onClick = { scope.launch { PrinterService.testPrint(context, selectedCols, ShopProfile.getUpiId(context).takeIf { it.isNotBlank() }?.let { UpiPayment.qrImageUrl(it, 0.0) }) } },
                    shape = RoundedCornerShape(10.dp),
                    enabled = !isPrinting
                ) { Text("Test Print", fontSize = 12.sp) }
                // Every setting is already saved by the time this is tapped, so there is nothing
                // to commit.
                Button(
                    onClick = onDismiss,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = GaldavioColors.primaryBlue)
                ) { Text("Done") }
            }
        },
        content = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
            // ── Paper size ────────────────────────────────────────────────
            Text("Paper size", color = GaldavioColors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Highlighting compares selectedCols with 32 and 48 exactly, so if the stored width
            // were any other number neither tile would appear selected.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping updates the highlight and persists 32 in one step; the Test Print button
                // then uses this same value.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { selectedCols = 32; PrinterService.setPaperWidthCols(context, 32) },
                    shape = RoundedCornerShape(10.dp),
                    color = if (selectedCols == 32) GaldavioColors.primaryBlack else GaldavioColors.surfaceVariant
                ) {
                    Column(modifier = Modifier.padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.LocalPrintshop, null, tint = if (selectedCols == 32) Color.White else GaldavioColors.textSecondary, modifier = Modifier.size(22.dp))
                        Spacer(Modifier.height(4.dp))
                        Text("58mm", color = if (selectedCols == 32) Color.White else GaldavioColors.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                        Text("32 cols · Portable",   color = if (selectedCols == 32) Color.LightGray else GaldavioColors.textTertiary, fontSize = 10.sp)
                    }
                }
                // Same write-through pattern as the 58mm tile, persisting 48.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { selectedCols = 48; PrinterService.setPaperWidthCols(context, 48) },
                    shape = RoundedCornerShape(10.dp),
                    color = if (selectedCols == 48) GaldavioColors.primaryBlack else GaldavioColors.surfaceVariant
                ) {
                    Column(modifier = Modifier.padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.Print, null, tint = if (selectedCols == 48) Color.White else GaldavioColors.textSecondary, modifier = Modifier.size(22.dp))
                        Spacer(Modifier.height(4.dp))
                        Text("80mm", color = if (selectedCols == 48) Color.White else GaldavioColors.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                        Text("48 cols · Desktop", color = if (selectedCols == 48) Color.LightGray else GaldavioColors.textTertiary, fontSize = 10.sp)
                    }
                }
            }

            HorizontalDivider(color = GaldavioColors.border)

            // ── Auto print toggle ─────────────────────────────────────────
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Print after every bill", color = GaldavioColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text("Print receipt automatically upon sale completion", color = GaldavioColors.textSecondary, fontSize = 11.sp)
                }
                // The new value is saved immediately; auto-printing after a sale is decided
                // elsewhere from this stored flag.
                Switch(
                    checked = autoPrint,
                    onCheckedChange = { autoPrint = it; PrinterService.setAutoPrintEnabled(context, it) }
                )
            }

            HorizontalDivider(color = GaldavioColors.border)

            // ── Printer pairing ───────────────────────────────────────────
            Text("Bluetooth Printers", color = GaldavioColors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Bold)

            // The address string MOCK_PRINTER is treated the same as no saved address, so the
            // warning shows in both cases.
            if (savedAddress == null || savedAddress == "MOCK_PRINTER") {
                Text(
                    "No printer set up yet. Choose one below; bills won't print until you do.",
                    color = GaldavioColors.warningAmber,
                    fontSize = 12.sp
                )
            }

            // This check is not backed by Compose state; it is re-evaluated only when the dialog
            // recomposes for another reason, such as pairedPrinters changing after the permission
            // result.
            if (!PrinterService.hasBluetoothPermission(context)) {
                TextButton(onClick = {
                    btPermLauncher.launch(arrayOf(android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN))
                }) { Text("Grant Bluetooth Permission to see paired printers", fontSize = 12.sp) }
            }

            Text("USB OTG Printers", color = GaldavioColors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // An empty list comes straight from getConnectedUsbPrinters at open time; it is not
            // refreshed while the dialog is open.
            if (usbPrinters.isEmpty()) {
                Text(
                    "No USB printers detected. Connect your ESC/POS thermal printer via USB OTG cable.",
                    color = GaldavioColors.textTertiary,
                    fontSize = 11.sp
                )
            } else {
                // One savedAddress drives selection across both the USB and Bluetooth lists, so at
                // most the entries whose address equals it are marked.
                usbPrinters.forEach { p ->
                    val isSel = savedAddress == p.address
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .clickable {
                                // Local state is updated first so the check mark moves on this
                                // recomposition, then the printer is persisted with USB as its
                                // connection type.
                                savedAddress = p.address; savedName = p.name
                                PrinterService.savePrinter(context, p.name, p.address, PrinterConnectionType.USB)
                            },
                        shape = RoundedCornerShape(10.dp),
                        color = if (isSel) GaldavioColors.surfaceVariant else GaldavioColors.surface,
                        border = BorderStroke(1.dp, if (isSel) GaldavioColors.primaryBlue else GaldavioColors.border)
                    ) {
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.SettingsInputHdmi, contentDescription = null, tint = if (isSel) GaldavioColors.primaryBlue else GaldavioColors.textSecondary, modifier = Modifier.size(20.dp))
                            Spacer(Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(p.name, color = GaldavioColors.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                                Text(p.address, color = GaldavioColors.textTertiary, fontSize = 10.sp)
                            }
                            if (isSel) Icon(Icons.Default.CheckCircle, contentDescription = "Selected", tint = GaldavioColors.successGreen, modifier = Modifier.size(18.dp))
                        }
                    }
                }
            }

            Text("Bluetooth Printers", color = GaldavioColors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Empty either when nothing is paired or, presumably, when permission is missing; the
            // permission callback re-reads the list so it fills in after a grant.
            if (pairedPrinters.isEmpty()) {
                Text(
                    "No paired Bluetooth printers found. Pair your ESC/POS thermal printer in Android Bluetooth settings.",
                    color = GaldavioColors.textTertiary,
                    fontSize = 11.sp
                )
            } else {
                pairedPrinters.forEach { p ->
                    val isSel = savedAddress == p.address
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .clickable {
                                // Same as the USB rows, but the printer is saved with the
                                // BLUETOOTH connection type, which replaces any previously saved
                                // USB choice.
                                savedAddress = p.address; savedName = p.name
                                PrinterService.savePrinter(context, p.name, p.address, PrinterConnectionType.BLUETOOTH)
                            },
                        shape = RoundedCornerShape(10.dp),
                        color = if (isSel) GaldavioColors.surfaceVariant else GaldavioColors.surface,
                        border = BorderStroke(1.dp, if (isSel) GaldavioColors.primaryBlue else GaldavioColors.border)
                    ) {
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.BluetoothConnected, null, tint = if (isSel) GaldavioColors.primaryBlue else GaldavioColors.textSecondary, modifier = Modifier.size(20.dp))
                            Spacer(Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(p.name, color = GaldavioColors.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                                Text(p.address, color = GaldavioColors.textTertiary, fontSize = 10.sp)
                            }
                            if (isSel) Icon(Icons.Default.CheckCircle, null, tint = GaldavioColors.successGreen, modifier = Modifier.size(18.dp))
                        }
                    }
                }
            }

            // Status
            if (statusMsg != null) {
                // Same shared status flow as the preview dialog, so Test Print progress and
                // results show here; the elvis fallback is needed because the delegated property
                // cannot be smart-cast.
                Text(statusMsg ?: "", color = GaldavioColors.primaryBlue, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        }
    )
}
