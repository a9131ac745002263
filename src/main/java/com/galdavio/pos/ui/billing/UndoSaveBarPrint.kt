/*
 * Settles the pending undo for an invoice before doing anything else. It prints the invoice's tax
 * receipt only when settling reports a commit and the bar asked to print afterward.
 */
package com.galdavio.pos.ui.billing

import android.content.Context

import com.galdavio.pos.hardware.printer.PrinterService
import com.galdavio.pos.hardware.printer.ThermalPrinterManager

internal suspend fun undoSaveBarPrint(
    viewModel: BillingViewModel,
    bar: UndoBar,
    context: Context
) {
    val committed = viewModel.settleUndo(bar.invoice.id)
    // No receipt is printed when settleUndo returns false, even if printAfter is set.
    if (committed && bar.printAfter) {
        val bytes = ThermalPrinterManager.generateTaxInvoiceReceipt(
            invoice = bar.invoice,
            paperWidthCols = PrinterService.getPaperWidthCols(context),
            upiQrUrl = bar.upiQrUrl
        )
        PrinterService.print(context, bytes)
    }
}
