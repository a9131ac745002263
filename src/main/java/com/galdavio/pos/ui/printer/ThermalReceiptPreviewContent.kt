/*
 * Renders the body of a receipt preview card and connects its share, copy and print actions to
 * ThermalPrinterManager and PrinterShareHelper. The caller owns the statusMsg and isPrinting
 * states. Reading their values here makes the banner, the spinners and the print button's enabled
 * flag recompose whenever the caller changes them. Share and copy build their text from the
 * invoice and UPI QR URL, not from the receiptText shown in the preview. Print hands the same
 * invoice, URL and column count to the printer manager.
 */
package com.galdavio.pos.ui.printer

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.InvoiceResponse
import com.galdavio.pos.hardware.printer.ThermalPrinterManager
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Body of the receipt preview card in [ThermalReceiptPreviewDialog]: header row
 * with close button, optional status banner, receipt text, WhatsApp share,
 * clipboard copy and PRINT button.
 */
@Composable
internal fun ThermalReceiptPreviewCardContent(
    onDismiss: () -> Unit,
    cols: Int,
    statusMsg: State<String?>,
    isPrinting: State<Boolean>,
    receiptText: String,
    invoice: InvoiceResponse,
    upiQrUrl: String?,
    context: Context,
    customerPhone: String,
    clipboardManager: ClipboardManager,
    coroutineScope: CoroutineScope,
) {
    // The 12dp spacing applies between each child, so the status banner adds a gap only when it is
    // present.
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.Print,
                    null,
                    modifier = Modifier.size(22.dp),
                    tint = GaldavioColors.primaryBlue,
                )
                Spacer(modifier = Modifier.width(8.dp))
                // cols appears in the title so the preview states which paper width it was laid
                // out for. For example, 32 gives "Receipt Preview (32 cols)".
                Text(
                    "Receipt Preview ($cols cols)",
                    color = GaldavioColors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Calls onDismiss directly, so closing does not wait on or cancel a print already
            // launched in coroutineScope.
            IconButton(onClick = onDismiss, modifier = Modifier.size(40.dp)) {
                Icon(Icons.Default.Close, null)
            }
        }

        // A null message hides the whole banner, so the caller clears the banner by setting
        // statusMsg to null.
        statusMsg.value?.let { msg ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = GaldavioColors.surfaceVariant,
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spinner appears only while a message is shown. isPrinting set to true
                    // with a null statusMsg shows no spinner here, only the one in the print
                    // button.
                    if (isPrinting.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    Text(msg, color = GaldavioColors.textPrimary, fontSize = 13.sp)
                }
            }
        }

        // weight(1f) gives the receipt all the height the header, banner and buttons leave. A long
        // receipt then scrolls inside this box instead of pushing the buttons off the card.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, GaldavioColors.border, RoundedCornerShape(8.dp)),
            color = GaldavioColors.surface,
        ) {
            // A monospace font keeps each character the same width, so lines padded to cols
            // characters line up as they would on paper.
            Text(
                receiptText,
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
                color = GaldavioColors.textPrimary,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Share and print carry weights 1 and 1.3, while Copy keeps its natural width. The
            // width left after Copy and the 8dp gaps is split 1:1.3, so 230dp gives share 100dp
            // and print 130dp.
            OutlinedButton(
                onClick = { shareWhatsAppInvoice(context, customerPhone, invoice, upiQrUrl) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = GaldavioColors.successGreen),
                contentPadding = PaddingValues(vertical = 10.dp),
            ) {
                Text("WhatsApp", fontWeight = FontWeight.SemiBold)
            }
            // Copy has no weight, so it is measured first at its natural width before the weighted
            // buttons divide the rest.
            OutlinedButton(
                onClick = { copyReceiptToClipboard(context, clipboardManager, invoice, upiQrUrl) },
                shape = RoundedCornerShape(10.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
            ) {
                Text("Copy")
            }
            // The button is disabled while isPrinting is true, which stops a second print being
            // started during a running one.
            Button(
                onClick = {
                    coroutineScope.launch {
                        // cols is passed as the printer column width, so the printed layout uses
                        // the same width named in the preview title.
                        sendInvoiceReceipt(invoice, cols, upiQrUrl, context)
                    }
                },
                modifier = Modifier.weight(1.3f),
                enabled = !isPrinting.value,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GaldavioColors.primaryBlue),
                contentPadding = PaddingValues(vertical = 10.dp),
            ) {
                PrintButtonLabel(isPrinting)
            }
        }
    }
}

/**
 * Passes its arguments straight to ThermalPrinterManager.sendInvoiceToPrinter. Any progress or
 * result seen in this card comes through the caller's statusMsg and isPrinting states.
 */
private fun sendInvoiceReceipt(
    invoice: InvoiceResponse,
    cols: Int,
    upiQrUrl: String?,
    context: Context,
) {
    ThermalPrinterManager.sendInvoiceToPrinter(
        context = context,
        invoice = invoice,
        columnWidth = cols,
        merchantUpiQrUrl = upiQrUrl,
        callback = object : ThermalPrinterManager.PrintCallback {
            override fun onPrintResult(success: Boolean, message: String) {}
        },
    )
}

/**
 * Builds the share text from the invoice and the optional UPI QR URL, then gives it to
 * PrinterShareHelper together with the customer phone.
 */
private fun shareWhatsAppInvoice(
    context: Context,
    phone: String,
    invoice: InvoiceResponse,
    upiQrUrl: String?,
) {
    val waText = ThermalPrinterManager.generateWhatsAppInvoiceText(invoice, upiQrUrl = upiQrUrl)
    PrinterShareHelper.shareWhatsApp(context, waText, phone)
}

/**
 * Copies the share text produced by generateWhatsAppInvoiceText, not the column-formatted
 * receiptText from the preview. The clipboard therefore receives the same text the share button
 * sends.
 */
private fun copyReceiptToClipboard(
    context: Context,
    clipboard: ClipboardManager,
    invoice: InvoiceResponse,
    upiQrUrl: String?,
) {
    val waText = ThermalPrinterManager.generateWhatsAppInvoiceText(invoice, upiQrUrl = upiQrUrl)
    clipboard.setText(AnnotatedString(waText))
    // The toast is the only feedback for a copy, since the card shows no state change.
    Toast.makeText(context, "Invoice copied to clipboard", Toast.LENGTH_SHORT).show()
}

/**
 * Sits inside the print Button's content row, so the icon, spacer and label are laid out side by
 * side.
 */
@Composable
internal fun PrintButtonLabel(isPrinting: State<Boolean>) {
    if (isPrinting.value) {
        // The spinner takes the surface colour so it stays visible against the primaryBlue button
        // container.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = GaldavioColors.surface,
        )
    } else {
        Icon(Icons.Default.Print, null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(4.dp))
        Text("PRINT", fontWeight = FontWeight.SemiBold)
    }
}
