/*
 * Prints a tax invoice receipt at the paper width configured for this device. It then writes the
 * result into two Compose states, so the screen can flag a failed print and open a preview.
 */
package com.galdavio.pos.ui.billing

import android.content.Context

import androidx.compose.runtime.MutableState

import com.galdavio.pos.data.remote.InvoiceResponse
import com.galdavio.pos.hardware.printer.PrinterService
import com.galdavio.pos.hardware.printer.ThermalPrinterManager

internal suspend fun autoPrintInvoice(
    context: Context,
    invoice: InvoiceResponse,
    upiQrUrl: String?,
    autoPrintFailed: MutableState<Boolean>,
    showPreviewDialog: MutableState<Boolean>
) {
    val cols = PrinterService.getPaperWidthCols(context)
    val bytes = ThermalPrinterManager.generateTaxInvoiceReceipt(
        invoice, paperWidthCols = cols, upiQrUrl = upiQrUrl
    )
    val result = PrinterService.print(context, bytes)
    // A success resets the failure flag to false, but this function only ever sets the preview
    // flag and never clears it.
    autoPrintFailed.value = result.isFailure
    if (result.isFailure) showPreviewDialog.value = true
}
