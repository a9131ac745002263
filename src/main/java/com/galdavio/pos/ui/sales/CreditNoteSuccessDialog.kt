package com.galdavio.pos.ui.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.local.entities.InvoiceEntity
import com.galdavio.pos.data.remote.CreditNoteLine
import com.galdavio.pos.data.remote.SalesReturnResponse
import com.galdavio.pos.hardware.printer.PrinterService
import com.galdavio.pos.hardware.printer.ThermalPrinterManager
import com.galdavio.pos.ui.components.Figure
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.components.shareBytes
import com.galdavio.pos.ui.components.shareText
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.InvoicePdfGenerator
import kotlinx.coroutines.launch

/**
 * A credit note that was made: its refund, how it was refunded and why, with the counter receipt
 * to print, its PDF to share, and a WhatsApp text for the customer.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CreditNoteSuccessDialog(
    creditNote: SalesReturnResponse,
    originalInvoice: InvoiceEntity?,
    onDismiss: () -> Unit,
    lines: List<CreditNoteLine> = emptyList(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf<String?>(null) }
    val billNo = originalInvoice?.invoiceNumber.orEmpty()

    GaldavioDialog(
        title = "Credit note ${creditNote.creditNoteNumber}",
        onDismiss = onDismiss,
        subtitle = if (billNo.isNotBlank()) "Against bill $billNo" else null,
        scrollable = true,
    ) {
        Figure("Refund", inr(creditNote.refundAmount), emphasis = true)
        Figure("Refund by", creditNote.refundModeLabel)
        Figure("Reason", creditNote.reasonText)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = {
                scope.launch {
                    val bytes = ThermalPrinterManager.generateCreditNoteReceipt(
                        creditNote.creditNoteNumber, billNo, originalInvoice?.invoiceDate.orEmpty(),
                        creditNote.refundAmount, creditNote.refundModeLabel, creditNote.reasonText,
                        paperWidthCols = PrinterService.getPaperWidthCols(context), lines = lines,
                    )
                    status = if (PrinterService.print(context, bytes).isSuccess) "Receipt sent to the printer."
                    else "The printer didn't take the receipt. Check Settings → Printer and try again."
                }
            }) { Text("Print receipt") }
            OutlinedButton(onClick = {
                val file = InvoicePdfGenerator.generateCreditNotePdf(context, creditNote, billNo, lines = lines)
                shareBytes(context, file.readBytes(), file.name, "application/pdf", "Share credit note")
            }) { Text("Share PDF") }
            OutlinedButton(onClick = {
                shareText(context, ThermalPrinterManager.generateCreditNoteWhatsAppText(
                    creditNote.creditNoteNumber, billNo, creditNote.refundAmount,
                    creditNote.refundModeLabel, creditNote.reasonText,
                ))
            }) { Text("WhatsApp") }
        }
        status?.let { Text(it, color = GaldavioColors.textSecondary, fontSize = 13.sp) }
        GaldavioDialogActions(onDismiss = onDismiss, primary = "Done", onPrimary = onDismiss, showCancel = false)
    }
}
