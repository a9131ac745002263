/*
 * Builds the Z-report as thermal-printer bytes sized to the configured paper width, sends them to
 * the printer, and shows a toast with the outcome.
 */
package com.galdavio.pos.ui.shift

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.galdavio.pos.data.remote.ZReportResponse
import com.galdavio.pos.hardware.printer.PrinterService
import com.galdavio.pos.hardware.printer.ThermalPrinterManager

// Print the Z-report via the shared thermal receipt. The receipt width follows the
// printer's configured paper width.
suspend fun printZReport(
    context: Context,
    report: ZReportResponse,
    autoPrintFailed: MutableState<Boolean>
) {
    val width = PrinterService.getPaperWidthCols(context)
    // The receipt is laid out for the column count read above, so changing the printer's paper
    // width changes how the receipt is laid out.
    val bytes = ThermalPrinterManager.generateZReportReceipt(report, width)
    val result = PrinterService.print(context, bytes)
    if (result.isSuccess) {
        // Only success touches the flag, setting it to false; a failed print leaves it as it was,
        // so this function never sets it to true.
        autoPrintFailed.value = false
    }
    Toast.makeText(
        context,
        if (result.isFailure) "The printer didn't take the Z-report. Check Settings → Printer and try again."
        else "Z-report sent to the printer",
        Toast.LENGTH_SHORT
    ).show()
}
