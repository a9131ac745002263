/*
 * Prints a kitchen ticket for an invoice at the configured paper width and shows a long toast if
 * printing fails.
 */
package com.galdavio.pos.ui.billing

import android.content.Context
import android.widget.Toast

import com.galdavio.pos.data.remote.InvoiceResponse
import com.galdavio.pos.hardware.printer.PrinterService
import com.galdavio.pos.hardware.printer.ThermalPrinterManager

private suspend fun kitchenTicketPrint(context: Context, invoice: InvoiceResponse) {
    val cols = PrinterService.getPaperWidthCols(context)
    val bytes = ThermalPrinterManager.generateKitchenTicket(invoice, paperWidthCols = cols)
    val r = PrinterService.print(context, bytes)
    if (r.isFailure) {
        // Shows the exception's message when it has one, otherwise a fixed fallback text; a
        // successful print shows nothing.
        Toast.makeText(
            context,
            r.exceptionOrNull()?.message ?: "Couldn't print.",
            Toast.LENGTH_LONG
        ).show()
    }
}
