/*
 * Turns invoices, day-end Z-reports and credit notes into ESC/POS byte streams for a thermal
 * printer, and also builds plain-text previews and WhatsApp message text for the same documents.
 * Each byte generator writes command bytes and text into a ByteArrayOutputStream in the order the
 * printer must act on them, starting with a reset and ending with feed-and-cut. All printed text
 * goes through escPos, which runs printable to fold characters into ASCII before encoding. Layout
 * comes from shared helpers: wrapWords for wrapping, formatColumns for label/amount rows,
 * itemHeader and itemRow for the item table, and center for previews. Store details default to
 * StoreProfile.current, read again on each call.
 */
package com.galdavio.pos.hardware.printer

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.galdavio.pos.data.remote.CreditNoteLine
import com.galdavio.pos.data.remote.InvoiceResponse
import com.galdavio.pos.data.remote.ZReportResponse
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.util.DocWording
import com.galdavio.pos.util.UpiLink
import com.galdavio.pos.util.formatServerTime
import com.galdavio.pos.util.formatShopDay
import com.galdavio.pos.util.nowText
import android.content.Context
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds ESC/POS byte streams and plain-text previews for receipts.
 */
object ThermalPrinterManager {

    // Standard ESC/POS command bytes
    private val ESC_INIT = byteArrayOf(0x1B, 0x40) // Printer Reset
    private val ESC_ALIGN_LEFT = byteArrayOf()
    private val ESC_ALIGN_CENTER = byteArrayOf()
    private val ESC_ALIGN_RIGHT = byteArrayOf()
    private val ESC_BOLD_ON = byteArrayOf()
    private val ESC_BOLD_OFF = byteArrayOf()
    private val ESC_DOUBLE_HEIGHT = byteArrayOf()
    private val ESC_NORMAL = byteArrayOf()
    private val ESC_FEED_AND_CUT = byteArrayOf()

    // Non-ASCII characters with an ASCII stand-in; printable() applies this
    // before the ASCII encode.
    private val ASCII_FOR = mapOf(
        '\u20B9' to "", '\u00D7' to "",
        '\u2212' to "-", '\u2013' to "-", '\u2014' to "-", '\u00B7' to "-",
        '\u2022' to "*",
        '\u2018' to "'", '\u2019' to "'",
        '\u201C' to "\"", '\u201D' to "\"",
        '\u2026' to "...", '\u00A0' to " ",
    )

    /** UPI deep link for whatever a bill still owes — the payment QR on prints/WhatsApp. */
    private fun invoiceUpiLink(
        invoice: InvoiceResponse,
        supplied: String?,
    ): String? {
        // Estimates and cancelled bills never get a payment link, so neither the printed QR nor
        // the WhatsApp pay line appears for them.
        if (invoice.docType == "ESTIMATE" || invoice.status == "CANCELLED") return null

        // Pay only what is outstanding — an advance shrinks the dues.
        val due = invoice.creditAmount.coerceAtMost(
            (invoice.grandTotal - invoice.paidAmount).coerceAtLeast(0.0),
        )
        // due is the smaller of the credit amount and the unpaid balance, with the balance floored
        // at zero. For example, grandTotal 500, paidAmount 200 and creditAmount 300 give 300,
        // while paidAmount 520 gives 0. Anything up to 0.004 counts as settled, so a
        // floating-point leftover does not produce a link.
        if (due <= 0.004) return null
        // A supplied link gets its amount set to the current dues.
        val link = supplied?.takeIf { it.startsWith("") }
            ?: StoreProfile.upiLink(
                due, UpiLink.billRef(invoice.invoiceNumber), "Bill ${invoice.invoiceNumber}",
            )
            ?: return null
        val amount = "".format(Locale.US, due)
        val amountParam = Regex("")
        // The returned link always carries the current due. A match of amountParam is rewritten in
        // place, keeping its first captured group; a link with no match gets the amount appended.
        return if (amountParam.containsMatchIn(link)) {
            amountParam.replace(link) { m -> m.groupValues[1] + "" + amount }
        } else link + "" + amount
    }

    /** Readable order-type line for token slips. */
    private fun orderLabel(type: String?): String? = when (type) {
        "DINE_IN" -> "DINE-IN"
        "TAKEAWAY" -> "TAKEAWAY"
        "DELIVERY" -> "DELIVERY"
        else -> null
    }

    /**
     * Compact kitchen/counter ticket for a token-dispatched order — item names
     * and choices only, no prices, GST or totals; the token number is printed
     * double height.
     */
    fun generateKitchenTicket(invoice: InvoiceResponse, paperWidthCols: Int = 32): ByteArray {
        // The kitchen ticket reuses the receipt command bytes but leaves out all prices. Its
        // layout is a bold centred header, optional token and order type, a rule, and then the
        // item lines.
        val out = ByteArrayOutputStream()
        val rule = "-".repeat(paperWidthCols) + "\n"
        out.write(ESC_INIT)
        out.write(ESC_ALIGN_CENTER)
        out.write(ESC_BOLD_ON)
        out.write("KITCHEN ORDER\n".escPos())
        // The token block is written only when the invoice has a token. ESC_NORMAL follows right
        // after so the rest of the header is not double height.
        invoice.tokenNumber?.let { token ->
            out.write(ESC_DOUBLE_HEIGHT)
            out.write("$token\n".escPos())
            out.write(ESC_NORMAL)
        }
        orderLabel(invoice.orderType)?.let { out.write("$it\n".escPos()) }
        out.write(ESC_BOLD_OFF)
        // The timestamp comes from the device clock at print time, not from invoiceDate, so a
        // reprint shows when it was printed.
        out.write("${invoice.invoiceNumber}  ${
            SimpleDateFormat("", Locale.US).format(Date())
        }\n".escPos())
        out.write(rule.escPos())
        out.write(ESC_ALIGN_LEFT)
        for (item in invoice.items) {
            // stripTrailingZeros keeps quantities short; for example 2.0 prints as "2" and 1.50
            // prints as "1.5".
            val qty = BigDecimal.valueOf(item.quantity).stripTrailingZeros().toPlainString()
            out.write(ESC_BOLD_ON)
            out.write((qty + "").escPos())
            out.write(ESC_BOLD_OFF)
            // Names wrap at six columns less than the paper width. Continuation lines are indented
            // six spaces so they sit under the first line, which follows the quantity prefix.
            wrapWords(item.productName, paperWidthCols - 6).forEachIndexed { index, line ->
                out.write((if (index == 0) line else "      $line").plus("\n").escPos())
            }
            // Choices are printed bold and indented like name continuations, so the kitchen can
            // read modifiers at a glance.
            item.choicesText?.let { choices ->
                out.write(ESC_BOLD_ON)
                for (line in wrapWords(choices, paperWidthCols - 6)) {
                    out.write(("      $line\n").escPos())
                }
                out.write(ESC_BOLD_OFF)
            }
        }
        // A note that is null or only whitespace is skipped completely, including its separating
        // rule.
        invoice.notes?.takeIf { it.isNotBlank() }?.let { note ->
            out.write(rule.escPos())
            out.write("Note: $note\n".escPos())
        }
        // Three blank lines move the last printed line past the cutter before the cut command.
        out.write("\n\n\n".escPos())
        out.write(ESC_FEED_AND_CUT)
        return out.toByteArray()
    }

    /**
     * Generates an ESC/POS raw byte stream to print a Tax Invoice, Bill of
     * Supply, or Estimate as a thermal receipt.
     */
    fun generateTaxInvoiceReceipt(
        invoice: InvoiceResponse,
        storeName: String = StoreProfile.current.displayName,
        storeGstin: String = StoreProfile.current.gstin,
        storeAddress: String = StoreProfile.current.fullAddress,
        storePhone: String = StoreProfile.current.phone,
        paperWidthCols: Int = 32,
        upiQrUrl: String? = null,
    ): ByteArray {
        // A bill with an amount on credit prints twice: a customer copy and a
        // shop copy.
        if (invoice.creditAmount <= 0.0) {
            // A bill with no credit (creditAmount zero or negative) prints a single copy with no
            // copy label.
            return taxInvoiceCopy(
                invoice, storeName, storeGstin, storeAddress, storePhone, paperWidthCols, upiQrUrl, null,
            )
        }
        // The two copies are plain byte-array concatenation. Each copy begins with its own
        // ESC_INIT and ends with its own cut, so the printer treats them as two separate receipts
        // with identical content apart from the label.
        return taxInvoiceCopy(
            invoice, storeName, storeGstin, storeAddress, storePhone, paperWidthCols, upiQrUrl, "CUSTOMER COPY",
        ) + taxInvoiceCopy(
            invoice, storeName, storeGstin, storeAddress, storePhone, paperWidthCols, upiQrUrl, "SHOP COPY",
        )
    }

    /** One renderable copy of the bill; [copyLabel] marks a duplicate (null = single copy). */
    private fun taxInvoiceCopy(
        invoice: InvoiceResponse,
        storeName: String,
        storeGstin: String,
        storeAddress: String,
        storePhone: String,
        paperWidthCols: Int,
        upiQrUrl: String?,
        copyLabel: String?,
    ): ByteArray {
        // The whole receipt is assembled in memory before it is returned, so nothing reaches the
        // printer until every section is built.
        val out = ByteArrayOutputStream()
        // Which columns the owner wants on the printed bill.
        val cols = StoreProfile.current.printSettings.columns
        // Footer message — trimmed here, skipped below when blank.
        val footerNote = StoreProfile.current.printSettings.footerNote.trim()
        // 1. Initialize & Header Alignment
        out.write(ESC_INIT)
        out.write(ESC_ALIGN_CENTER)
        out.write(ESC_BOLD_ON)
        out.write(ESC_DOUBLE_HEIGHT)
        // Word-wrap even store title and addresses to prevent mid-word splits
        wrapWords(storeName, paperWidthCols).forEach { out.write((it + "\n").escPos()) }
        out.write(ESC_NORMAL)
        out.write(ESC_BOLD_OFF)
        wrapWords(storeAddress, paperWidthCols).forEach { out.write((it + "\n").escPos()) }
        out.write("Phone: $storePhone\n".escPos())
        // The GSTIN line appears only when the store has one.
        if (storeGstin.isNotEmpty()) {
            out.write("GSTIN: $storeGstin\n".escPos())
        }
        // FSSAI line, when the store has one.
        StoreProfile.current.fssai?.takeIf { it.isNotBlank() }?.let {
            out.write(("" + it + "\n").escPos())
        }
        // Duplicate-copy marker for the two-copy credit bill.
        if (copyLabel != null) {
            out.write(ESC_BOLD_ON)
            out.write("[ $copyLabel ]\n".escPos())
            out.write(ESC_BOLD_OFF)
        }
        // The document title and the optional declaration both come from DocWording, keyed by
        // docType, so this method does not hard-code any wording per document type.
        val docTitle = DocWording.title(invoice.docType)
        val rule = "-".repeat(paperWidthCols) + "\n"
        out.write(ESC_BOLD_ON)
        out.write(rule.escPos())
        out.write("$docTitle\n".escPos())
        out.write(ESC_BOLD_OFF)
        // A declaration is optional per docType. When present, it is wrapped to the paper width
        // and printed between the title and the token.
        DocWording.declaration(invoice.docType)?.let { line ->
            wrapWords(line, paperWidthCols).forEach { out.write((it + "\n").escPos()) }
        }
        // Token number, printed double height.
        invoice.tokenNumber?.let { token ->
            out.write(ESC_BOLD_ON)
            out.write(ESC_DOUBLE_HEIGHT)
            out.write("TOKEN $token\n".escPos())
            out.write(ESC_NORMAL)
            out.write(ESC_BOLD_OFF)
        }
        orderLabel(invoice.orderType)?.let { out.write("$it\n".escPos()) }
        out.write(rule.escPos())

        // 2. Left-Aligned Metadata Row
        out.write(ESC_ALIGN_LEFT)
        // Tax invoices are labelled "Invoice" and every other docType is labelled "Bill".
        out.write(
            ((if (invoice.docType == "TAX_INVOICE") "Invoice" else "Bill") +
                "" + invoice.invoiceNumber + "\n").escPos()
        )
        out.write("Date  : ${invoice.invoiceDate}\n".escPos())
        out.write("Status: ${invoice.paymentStatus}\n".escPos())
        // The buyer name prints only when present and non-blank, and is wrapped so a long name
        // does not overflow the line.
        invoice.partyName?.takeIf { it.isNotBlank() }?.let {
            wrapWords("Bill to: $it", paperWidthCols).forEach { line -> out.write((line + "\n").escPos()) }
        }
        invoice.partyGstin?.takeIf { it.isNotBlank() }?.let {
            // A party GSTIN adds the place-of-supply state code on the same line; a null state
            // code prints as nothing after "POS:".
            wrapWords("GSTIN: $it POS: ${invoice.partyStateCode ?: ""}", paperWidthCols)
                .forEach { line -> out.write((line + "\n").escPos()) }
        }
        out.write(rule.escPos())

        // 3. Table Header
        out.write(ESC_BOLD_ON)
        out.write(itemHeader(paperWidthCols).escPos())
        out.write(rule.escPos())
        out.write(ESC_BOLD_OFF)

        // 4. Line Items
        invoice.items.forEach { item ->
            // Column settings decide which note lines print; choices always print.
            val notes = listOfNotNull(
                item.choicesText,
                item.hsnCode?.takeIf { cols.hsn && it.isNotBlank() }?.let { "" + it },
                item.discountAmount?.takeIf { cols.discount && it > 0 }
                    ?.let { "Disc " + String.format(Locale.US, "", it) },
                item.batchInfo?.takeIf { cols.batch && it.isNotBlank() }?.let { "Batch $it" },
            )
            out.write(
                itemRow(
                    item.productName, notes,
                    item.quantity, if (cols.unit) item.uom else "", item.unitPrice, item.totalAmount,
                    paperWidthCols,
                ).escPos()
            )
        }

        // 5. Totals block
        out.write(rule.escPos())
        // Each totals row goes through formatColumns, so labels are cut to their column while
        // amounts are never cut.
        out.write(formatColumns("Subtotal:", "", money(invoice.subtotal), paperWidthCols).escPos())

        if (invoice.totalDiscount > 0) {
            out.write(formatColumns("Discount:", "", money(invoice.totalDiscount), paperWidthCols).escPos())
        }

        // CGST and SGST print as a pair, gated only on CGST being positive; SGST is not checked on
        // its own.
        if (invoice.totalCgst > 0) {
            out.write(formatColumns("", "", money(invoice.totalCgst), paperWidthCols).escPos())
            out.write(formatColumns("", "", money(invoice.totalSgst), paperWidthCols).escPos())
        }
        if (invoice.totalIgst > 0) {
            out.write(formatColumns("IGST:", "", money(invoice.totalIgst), paperWidthCols).escPos())
        }
        if (invoice.totalCess > 0) {
            out.write(formatColumns("Cess:", "", money(invoice.totalCess), paperWidthCols).escPos())
        }
        // Round-off can be negative, so it prints whenever it is non-zero, not just when it is
        // positive.
        if (invoice.roundOff != 0.0) {
            out.write(formatColumns("Round Off:", "", money(invoice.roundOff), paperWidthCols).escPos())
        }

        out.write(ESC_BOLD_ON)
        out.write(rule.escPos())
        out.write(formatColumns("GRAND TOTAL:", "", money(invoice.grandTotal), paperWidthCols).escPos())
        out.write(rule.escPos())
        out.write(ESC_BOLD_OFF)

        // 5b. Payments recorded on the bill.
        if (invoice.payments.isNotEmpty()) {
            out.write("Payments Received:\n".escPos())
            invoice.payments.forEach { p ->
                out.write(
                    formatColumns(" ${p.paymentMode}", "", money(p.amount), paperWidthCols).escPos(),
                )
            }
            if (invoice.creditAmount > 0) {
                out.write(
                    formatColumns(" On credit", "", money(invoice.creditAmount), paperWidthCols).escPos(),
                )
            }
            out.write(rule.escPos())
        }

        // 5c. GST e-invoice — IRN + ack on the receipt, signed QR printed as a
        //     raster image.
        invoice.einvoice?.let { ei ->
            out.write(ESC_ALIGN_LEFT)
            out.write(("" + ei.irn + "\n").escPos())
            out.write(("" + ei.ackNo + "  Date: ${ei.ackDate?.take(10) ?: ""}\n").escPos())
            // The e-invoice QR is rendered at 300 dots on 32-column paper and at 380 dots
            // otherwise. If the raster comes back empty, the "e-Invoice QR" caption is skipped as
            // well.
            try {
                generateEscPosQrRaster(ei.signedQrCode, if (paperWidthCols == 32) 300 else 380)
                    .takeIf { it.isNotEmpty() }?.let { qrBytes ->
                        out.write(ESC_ALIGN_CENTER)
                        out.write("\ne-Invoice QR\n".escPos())
                        out.write(qrBytes)
                        out.write("\n".escPos())
                    }
            } catch (e: Exception) {
            }
            out.write(rule.escPos())
        }

        // 5d. Payment QR — scans to the store's UPI with the dues pre-filled.
        invoiceUpiLink(invoice, upiQrUrl)?.let { upiUrl ->
            val qrSize = if (paperWidthCols == 32) 180 else 240
            try {
                generateEscPosQrRaster(upiUrl, qrSize)
                    .takeIf { it.isNotEmpty() }?.let { qrBytes ->
                        out.write(ESC_ALIGN_CENTER)
                        out.write("".escPos())
                        out.write(qrBytes)
                        out.write("\n".escPos())
                    }
            } catch (e: Exception) {
            }
        }

        // 5e. Terms & conditions from store settings (skipped when blank).
        StoreProfile.current.invoiceTerms.trim().takeIf { it.isNotEmpty() }?.let { terms ->
            out.write(ESC_ALIGN_LEFT)
            out.write("\n".escPos())
            // Blank lines in the terms are dropped, and each remaining line is trimmed and wrapped
            // on its own, so the owner's line breaks are kept.
            terms.lines().filter { it.isNotBlank() }.forEach { line ->
                wrapWords(line.trim(), paperWidthCols).forEach { out.write((it + "\n").escPos()) }
            }
        }

        // 5f. Credit-bill signing line and acknowledgement of the amount owed.
        if (invoice.creditAmount > 0) {
            out.write(ESC_ALIGN_LEFT)
            // The signature rule is two thirds of the width, but at least 16 characters. For
            // example, 32 columns give 21 underscores (64 / 3 in integer division) and 48 columns
            // give 32.
            out.write(("\n\n\n" + "_".repeat((paperWidthCols * 2 / 3).coerceAtLeast(16)) + "\n").escPos())
            out.write("Customer's signature\n".escPos())
            val amount = String.format(Locale.US, "", invoice.creditAmount)
            // The acknowledgement states the credit amount so the customer's signature covers the
            // exact sum on the account.
            wrapWords("Goods received. \u20B9$amount on my account.", paperWidthCols)
                .forEach { out.write((it + "\n").escPos()) }
        }

        // 6. Store footer (optional) and Galdavio line.
        out.write(ESC_ALIGN_CENTER)
        // The footer note prints only when the trimmed setting is non-empty. Like the terms, it is
        // split into lines, with blank lines dropped and each line wrapped separately.
        if (footerNote.isNotEmpty()) {
            out.write("\n".escPos())
            footerNote.lines().filter { it.isNotBlank() }.forEach { line ->
                wrapWords(line.trim(), paperWidthCols).forEach { out.write((it + "\n").escPos()) }
            }
        }
        out.write("\nThank You! Visit Again\n".escPos())
        out.write("Powered by Galdavio POS\n\n\n".escPos())

        // 7. Feed and print cut
        out.write(ESC_FEED_AND_CUT)
        return out.toByteArray()
    }

    /**
     * Generates an ESC/POS raw byte stream to print a day-end Z-report paper receipt.
     */
    fun generateZReportReceipt(
        report: ZReportResponse,
        paperWidthCols: Int = 32,
    ): ByteArray {
        // The Z-report prints the store name and title centred and bold, then switches to left
        // alignment for the counter details and the money rows.
        val out = ByteArrayOutputStream()
        val rule = "-".repeat(paperWidthCols) + "\n"
        out.write(ESC_INIT)
        out.write(ESC_ALIGN_CENTER)
        out.write(ESC_BOLD_ON)
        wrapWords(StoreProfile.current.displayName, paperWidthCols)
            .forEach { out.write((it + "\n").escPos()) }
        out.write("DAY-END Z-REPORT\n".escPos())
        out.write(ESC_BOLD_OFF)
        out.write(ESC_ALIGN_LEFT)
        // A missing or blank counter name falls back to the counter code.
        val counter = report.counterName?.takeIf { it.isNotBlank() } ?: report.counterCode
        wrapWords("Counter: $counter", paperWidthCols).forEach { out.write((it + "\n").escPos()) }
        wrapWords("Cashier: ${report.cashier}", paperWidthCols).forEach { out.write((it + "\n").escPos()) }
        // "Closed by" is printed only when it is set and names someone other than the cashier,
        // compared without regard to case.
        if (!report.closedBy.isNullOrBlank() && !report.closedBy.equals(report.cashier, ignoreCase = true)) {
            wrapWords("Closed by: ${report.closedBy}", paperWidthCols).forEach { out.write((it + "\n").escPos()) }
        }
        if (!report.shopDay.isNullOrBlank()) {
            out.write("Shop day: ${formatShopDay(report.shopDay)}\n".escPos())
        }
        out.write("Opened : ${formatServerTime(report.startTime)}\n".escPos())
        out.write("Closed : ${formatServerTime(report.endTime)}\n".escPos())
        // The printed time is taken from the device at print time, separate from the shift's
        // opening and closing times reported by the server.
        out.write("Printed: ${nowText()}\n".escPos())
        out.write(rule.escPos())
        // Drawer reconciliation, the block the owner reads at day end.
        fun row(label: String, amount: Double) =
            out.write(formatColumns(label, "", money(amount), paperWidthCols).escPos())
        row("Opening float", report.openingCashFloat)
        row("Cash sales (+)", report.cashSales)
        row("Credit paid (+)", report.customerCashCollected)
        row("Paid out (-)", report.pettyCashExpenses)
        row("Refunds (-)", report.cashRefunds)
        row("Dropped to safe", report.cashDrops)
        // Apart from this line, every reconciliation row prints even when it is zero. Other cash
        // movements print only when non-zero.
        if (report.otherCashMovements != 0.0) row("Other cash (+/-)", report.otherCashMovements)
        out.write(rule.escPos())
        out.write(ESC_BOLD_ON)
        row("Expected cash", report.expectedCashInDrawer)
        row("Actual counted", report.actualCashCounted)
        row("Discrepancy", report.discrepancyAmount)
        // The expected, counted, discrepancy and status lines stay bold together, because bold is
        // switched off only after the status line.
        out.write("${report.status}\n".escPos())
        out.write(ESC_BOLD_OFF)
        out.write(rule.escPos())
        out.write("Other sales:\n".escPos())
        // Non-cash sales are listed after the drawer block, outside the cash reconciliation.
        row(" UPI sales", report.upiSales)
        row(" Card sales", report.cardSales)
        row(" Sold on credit", report.khataSales)
        if (!report.notes.isNullOrBlank()) {
            wrapWords("Notes: ${report.notes}", paperWidthCols).forEach { out.write((it + "\n").escPos()) }
        }
        out.write("\n\n\n".escPos())
        out.write(ESC_FEED_AND_CUT)
        return out.toByteArray()
    }

    /** How a print sent with [sendInvoiceToPrinter] ended. */
    interface PrintCallback {
        /**
         * success comes from the print result. message holds either the value of a successful
         * result or the failure text.
         */
        fun onPrintResult(success: Boolean, message: String)
    }

    /** Prints the tax invoice at [columnWidth] in the background and reports to [callback]. */
    fun sendInvoiceToPrinter(
        context: Context,
        invoice: InvoiceResponse,
        columnWidth: Int,
        merchantUpiQrUrl: String?,
        callback: PrintCallback,
    ) {
        // A fresh scope on the Main dispatcher is created for each call and is not kept anywhere,
        // so nothing here cancels it. The receipt bytes are built on that dispatcher before print
        // is called.
        CoroutineScope(Dispatchers.Main).launch {
            val result = PrinterService.print(context, generateTaxInvoiceReceipt(invoice, paperWidthCols = columnWidth, upiQrUrl = merchantUpiQrUrl))
            // On failure, the exception message is passed on, or the fallback text when that
            // message is null. On success, the result's own string value is passed.
            callback.onPrintResult(result.isSuccess, result.getOrElse { it.message ?: "Couldn't print." })
        }
    }

    /** Utility check printing verification string */
    fun generateTestReceipt(paperWidthCols: Int = 32): ByteArray {
        // The test receipt uses an "=" rule and prints the configured column count, so the
        // operator can check that the width setting matches the paper.
        val out = ByteArrayOutputStream()
        val rule = "=".repeat(paperWidthCols) + "\n"
        out.write(ESC_INIT)
        out.write(ESC_ALIGN_CENTER)
        out.write(ESC_BOLD_ON)
        out.write(ESC_DOUBLE_HEIGHT)
        out.write("GALDAVIO PRINTER TEST\n".escPos())
        out.write(ESC_NORMAL)
        out.write(ESC_BOLD_OFF)
        out.write(rule.escPos())
        out.write(ESC_ALIGN_LEFT)
        out.write("Status: PRINTER ONLINE\n".escPos())
        out.write("Columns: $paperWidthCols cols\n".escPos())
        out.write("Mode: ESC/POS Thermal\n".escPos())
        out.write(rule.escPos())
        out.write(ESC_ALIGN_CENTER)
        out.write("Printer test successful!\n\n\n".escPos())
        out.write(ESC_FEED_AND_CUT)
        return out.toByteArray()
    }

    /**
     * Generates ESC/POS raster byte commands (GS v 0) to render a QR Code image
     * directly on thermal printers.
     */
    fun generateEscPosQrRaster(text: String, size: Int = 180): ByteArray {
        // A QR that fails to encode yields an empty array instead of an exception. Callers check
        // isNotEmpty before writing a caption.
        val out = ByteArrayOutputStream()
        try {
            val writer = QRCodeWriter()
            val matrix = writer.encode(text, BarcodeFormat.QR_CODE, size, size)
            val w = matrix.width
            val h = matrix.height
            // Each raster row is packed eight dots to a byte, and the count is rounded up. For
            // example, a 300-dot-wide matrix needs (300 + 7) / 8 = 38 bytes per row.
            val bytesWidth = (w + 7) / 8

            // 1. Alignment Center
            out.write(ESC_ALIGN_CENTER)

            // 2. ESC/POS Raster Mode command (GS v 0)
            // Format: [GS] [v] [0] [m] [xL] [xH] [yL] [yH]
            val xL = (bytesWidth and 0xFF).toByte()
            // Width in bytes and height in dots are split into low and high bytes, low byte first.
            // A 300-dot height gives yL 44 and yH 1, since 300 = 256 + 44.
            val xH = ((bytesWidth shr 8) and 0xFF).toByte()
            val yL = (h and 0xFF).toByte()
            val yH = ((h shr 8) and 0xFF).toByte()

            // The header is followed directly by h rows of bytesWidth bytes each, which is the
            // size the header announces.
            val header = byteArrayOf(0x1D, 0x76, 0x30, 0x00, xL, xH, yL, yH)
            out.write(header)

            // 3. Write bitmap rows
            for (y in 0 until h) {
                for (xByte in 0 until bytesWidth) {
                    var byteVal = 0
                    // The leftmost dot goes into the most significant bit. Bits past the matrix
                    // width in the last byte of a row stay 0, so the padding prints white.
                    for (bit in 0..7) {
                        val x = xByte * 8 + bit
                        if (x < w && matrix[x, y]) {
                            // In BitMatrix, 'true' means black/active pixel
                            byteVal = byteVal or (1 shl (7 - bit))
                        }
                    }
                    out.write(byteVal)
                }
            }
        } catch (e: Exception) {
            // Any encoding or write failure discards the partial output, so a half-written raster
            // header never reaches the stream.
            return byteArrayOf()
        }
        return out.toByteArray()
    }

    /**
     * Generates a string previewing how the thermal receipt looks.
     */
    fun generateReceiptTextPreview(
        invoice: InvoiceResponse,
        storeName: String = StoreProfile.current.displayName,
        storeGstin: String = StoreProfile.current.gstin,
        storeAddress: String = StoreProfile.current.fullAddress,
        storePhone: String = StoreProfile.current.phone,
        paperWidthCols: Int = 32,
    ): String {
        // The preview follows the printed receipt section by section, but without command bytes.
        // Centring is done with leading spaces through center.
        val sb = StringBuilder()
        val div = "-".repeat(paperWidthCols)
        
        sb.append(center(paperWidthCols, storeName)).append("\n")
        wrapWords(storeAddress, paperWidthCols).forEach { sb.append(center(paperWidthCols, it)).append("\n") }
        sb.append(center(paperWidthCols, "Phone: $storePhone")).append("\n")
        if (storeGstin.isNotBlank()) {
            sb.append(center(paperWidthCols, "GSTIN: $storeGstin")).append("\n")
        }
        sb.append(div).append("\n")
        sb.append(center(paperWidthCols, DocWording.title(invoice.docType))).append("\n")
        DocWording.declaration(invoice.docType)?.let { line ->
            wrapWords(line, paperWidthCols).forEach { sb.append(center(paperWidthCols, it)).append("\n") }
        }
        sb.append(div).append("\n")
        sb.append(((if (invoice.docType == "TAX_INVOICE") "Invoice" else "Bill") + "" + invoice.invoiceNumber)).append("\n")
        sb.append("Date  : ${invoice.invoiceDate}").append("\n")
        sb.append("Status: ${invoice.paymentStatus}").append("\n")
        sb.append(div).append("\n")
        
        // Unlike the printed copy, the preview ignores the column settings: unit and batch always
        // show, and HSN and discount notes never do.
        sb.append(itemHeader(paperWidthCols))
        sb.append(div).append("\n")
        
        invoice.items.forEach { item ->
            sb.append(itemRow(
                item.productName,
                listOfNotNull(item.choicesText, item.batchInfo?.takeIf { it.isNotBlank() }?.let { "Batch $it" }),
                item.quantity, item.uom, item.unitPrice, item.totalAmount, paperWidthCols,
            ))
        }
        
        sb.append(div).append("\n")
        sb.append(formatColumns("Subtotal:", "", money(invoice.subtotal), paperWidthCols))
        if (invoice.totalDiscount > 0) {
            sb.append(formatColumns("Discount:", "", money(invoice.totalDiscount), paperWidthCols))
        }
        if (invoice.totalCgst > 0) {
            sb.append(formatColumns("", "", money(invoice.totalCgst), paperWidthCols))
            sb.append(formatColumns("", "", money(invoice.totalSgst), paperWidthCols))
        }
        if (invoice.totalIgst > 0) {
            sb.append(formatColumns("IGST:", "", money(invoice.totalIgst), paperWidthCols))
        }
        if (invoice.totalCess > 0) {
            sb.append(formatColumns("Cess:", "", money(invoice.totalCess), paperWidthCols))
        }
        if (invoice.roundOff != 0.0) {
            sb.append(formatColumns("Round Off:", "", money(invoice.roundOff), paperWidthCols))
        }
        sb.append(div).append("\n")
        sb.append(formatColumns("GRAND TOTAL:", "", money(invoice.grandTotal), paperWidthCols))
        sb.append(div).append("\n")

        // How the bill was settled.
        if (invoice.payments.isNotEmpty()) {
            sb.append("Payments:").append("\n")
            invoice.payments.forEach { p ->
                sb.append(
                    formatColumns(" ${p.paymentMode}", "", money(p.amount), paperWidthCols),
                )
            }
            if (invoice.creditAmount > 0) {
                sb.append(
                    formatColumns(" On credit", "", money(invoice.creditAmount), paperWidthCols),
                )
            }
            sb.append(div).append("\n")
        }

        // The e-invoice section shows the IRN and ack number, with a bracketed text line where the
        // printed copy has the QR image.
        invoice.einvoice?.let { ei ->
            sb.append("" + ei.irn).append("\n")
            sb.append("" + ei.ackNo).append("\n")
            sb.append(center(paperWidthCols, "[ e-INVOICE QR ]")).append("\n")
        }

        // UPI QR placeholder when the store has a UPI id.
        if (StoreProfile.current.upiId?.isNotBlank() == true) {
            sb.append(center(paperWidthCols, "")).append("\n")
        }
        StoreProfile.current.invoiceTerms.trim().takeIf { it.isNotEmpty() }?.let { terms ->
            terms.lines().filter { it.isNotBlank() }.forEach { line ->
                wrapWords(line.trim(), paperWidthCols).forEach { sb.append(it).append("\n") }
            }
        }
        if (invoice.creditAmount > 0) {
            sb.append("\n\n").append("_".repeat((paperWidthCols * 2 / 3).coerceAtLeast(16))).append("\n")
            sb.append("Customer's signature").append("\n")
            val amount = String.format(Locale.US, "", invoice.creditAmount)
            wrapWords("Goods received. \u20B9$amount on my account.", paperWidthCols)
                .forEach { sb.append(it).append("\n") }
        }

        sb.append(center(paperWidthCols, "Thank You! Visit Again")).append("\n")
        sb.append(center(paperWidthCols, "Powered by Galdavio POS")).append("\n")
        // A credit bill prints twice, but the preview shows one copy and adds this note instead.
        if (invoice.creditAmount > 0) {
            sb.append("\n").append(center(paperWidthCols, "(Prints twice: customer copy and shop copy)")).append("\n")
        }
        return sb.toString()
    }

    private fun center(width: Int, text: String): String {
        // Text at least as wide as the line is cut to the width. Shorter text gets only left
        // padding, with no trailing spaces; for example, 10 characters on 32 columns get 11
        // leading spaces.
        if (text.length >= width) return text.take(width)
        val left = (width - text.length) / 2
        return " ".repeat(left) + text
    }

    /** WhatsApp-formatted invoice text, with the UPI pay link when dues remain. */
    fun generateReceiptWhatsAppText(
        invoice: InvoiceResponse,
        storeName: String = StoreProfile.current.displayName,
        storePhone: String = StoreProfile.current.phone,
        storeGstin: String = StoreProfile.current.gstin,
        upiQrUrl: String? = null,
    ): String = generateWhatsAppInvoiceText(invoice, storeName, storePhone, storeGstin, upiQrUrl)

    /** WhatsApp text for a credit note — the refund, for a customer on WhatsApp. */
    fun generateCreditNoteWhatsAppText(
        creditNoteNumber: String,
        originalInvoiceNumber: String,
        refundAmount: Double,
        refundMode: String,
        reason: String,
        storeName: String = StoreProfile.current.displayName,
    ): String = buildString {
        // WhatsApp text is not passed through printable, so the rupee sign and other Unicode
        // characters reach the customer unchanged.
        appendLine("*$storeName*")
        appendLine("Credit note $creditNoteNumber, for bill $originalInvoiceNumber")
        appendLine("Reason: $reason")
        appendLine("*Refund: ₹${String.format(Locale.US, "", refundAmount)}* ($refundMode)")
        appendLine()
        appendLine("Thank you!")
    }

    /**
     * Builds the chat version of the bill with asterisks and underscores for WhatsApp bold and
     * italics. Characters such as · and − are kept because this text never goes to the printer.
     */
    fun generateWhatsAppInvoiceText(
        invoice: InvoiceResponse,
        storeName: String = StoreProfile.current.displayName,
        storePhone: String = StoreProfile.current.phone,
        storeGstin: String = StoreProfile.current.gstin,
        upiQrUrl: String? = null,
    ): String {
        val sb = StringBuilder()
        val docTitle = DocWording.title(invoice.docType)
        sb.appendLine("*$storeName*")
        // The phone and GSTIN share one line when a GSTIN exists; otherwise only the phone is
        // shown.
        sb.appendLine(if (storeGstin.isNotBlank()) "$storePhone · GSTIN $storeGstin" else storePhone)
        sb.appendLine()
        sb.appendLine("$docTitle ${invoice.invoiceNumber}" + "" + invoice.invoiceDate)
        DocWording.declaration(invoice.docType)?.let { sb.appendLine("_${it}_") }
        sb.appendLine()
        invoice.items.forEach { item ->
            sb.appendLine(item.productName)
            item.choicesText?.let { sb.appendLine("  $it") }
            // The quantity is written as the raw Double, so a whole quantity appears with a
            // decimal part, for example 2.0.
            sb.appendLine("  ${item.quantity} ${item.uom}" + "" + money(item.unitPrice) + " = " + money(item.totalAmount))
        }
        sb.appendLine()
        if (invoice.totalDiscount > 0) {
            sb.appendLine("Discount: −${money(invoice.totalDiscount)}")
        }
        if (invoice.totalCgst > 0) {
            sb.appendLine("" + money(invoice.totalCgst) + "" + money(invoice.totalSgst))
        }
        sb.appendLine("*Total: ${money(invoice.grandTotal)}*")
        // The amount left on the customer's account appears under the total only when part of the
        // bill is on credit.
        if (invoice.creditAmount > 0) {
            sb.appendLine("On your account: ${money(invoice.creditAmount)}")
        }
        // The pay link line is added only when invoiceUpiLink returns one, so settled bills,
        // estimates and cancelled bills end at the thank-you.
        invoiceUpiLink(invoice, upiQrUrl)?.let { link ->
            sb.appendLine()
            sb.appendLine("" + link)
        }
        sb.appendLine()
        sb.appendLine("Thank you!")
        return sb.toString()
    }

    private fun money(v: Double) = "" + String.format(Locale.US, "", v)

    /**
     * The reason is wrapped beside a 12-character label, with continuation lines indented 12
     * spaces. On 32 columns the text wraps at 20 characters, and the wrap width never drops below
     * 10.
     */
    private fun creditNoteReasonLines(reason: String, width: Int): List<String> {
        val label = "Reason    : "
        val wrapped = wrapWords(reason, (width - label.length).coerceAtLeast(10))
        // An empty or blank reason still prints the label, with its trailing space trimmed.
        if (wrapped.isEmpty()) return listOf(label.trimEnd())
        return wrapped.mapIndexed { index, chunk ->
            (if (index == 0) label else " ".repeat(label.length)) + chunk
        }
    }

    /**
     * Returned lines: name (word-wrapped) with qty and amount right-aligned,
     * on a row of their own when they don't fit beside the name.
     */
    private fun creditNoteItemLines(lines: List<CreditNoteLine>, width: Int): List<String> {
        // No returned lines gives an empty list, which tells both callers to skip the item block
        // and its rule.
        if (lines.isEmpty()) return emptyList()
        val out = mutableListOf("Returned items")
        for (line in lines) {
            // A whole quantity prints as an integer; a fractional one is formatted and then has
            // its trailing zeros trimmed.
            val qty = if (line.quantity % 1 == 0.0) {
                line.quantity.toLong().toString()
            } else {
                String.format(Locale.US, "", line.quantity).trimEnd('0')
            }
            val amount = money(line.amount)
            val nameRows = wrapWords(line.name, width)
            // Every name row except the last prints on its own. The quantity and amount then try
            // to share the last row.
            nameRows.dropLast(1).forEach { out.add(it) }
            val last = nameRows.lastOrNull().orEmpty()
            val stats = "" + qty + "  " + amount
            // For example, on 32 columns a last row "Milk" with 12 characters of stats fits,
            // because 4 + 1 + 12 is at most 32. "Milk" is padded to 20 characters and the stats
            // end at the right edge. When they don't fit, the stats go on a separate right-aligned
            // row.
            if (last.length + 1 + stats.length <= width) {
                out.add(last.padEnd(width - stats.length) + stats)
            } else {
                out.add(last)
                out.add(stats.padStart(width))
            }
        }
        return out
    }

    /**
     * Raw ESC/POS bytes for the credit-note receipt handed to a returning
     * customer.
     */
    fun generateCreditNoteReceipt(
        creditNoteNumber: String,
        originalInvoiceNumber: String,
        originalInvoiceDate: String,
        refundAmount: Double,
        refundMode: String,
        reason: String,
        storeName: String = StoreProfile.current.displayName,
        storeGstin: String = StoreProfile.current.gstin,
        storeAddress: String = StoreProfile.current.fullAddress,
        storePhone: String = StoreProfile.current.phone,
        paperWidthCols: Int = 32,
        lines: List<CreditNoteLine> = emptyList(),
        creditNoteDate: String = nowText("d MMM yyyy"),
    ): ByteArray {
        // The credit-note receipt follows the invoice header pattern, then prints the reference
        // fields, the optional returned items and a bold refund total.
        val out = ByteArrayOutputStream()
        val rule = "-".repeat(paperWidthCols) + "\n"
        out.write(ESC_INIT)
        out.write(ESC_ALIGN_CENTER)
        out.write(ESC_BOLD_ON)
        out.write(ESC_DOUBLE_HEIGHT)
        out.write("$storeName\n".escPos())
        out.write(ESC_NORMAL)
        out.write(ESC_BOLD_OFF)
        wrapWords(storeAddress, paperWidthCols).forEach { out.write((it + "\n").escPos()) }
        out.write("Phone: $storePhone\n".escPos())
        if (storeGstin.isNotEmpty()) {
            out.write("GSTIN: $storeGstin\n".escPos())
        }
        out.write(ESC_BOLD_ON)
        out.write(rule.escPos())
        out.write("CREDIT NOTE\n".escPos())
        out.write(rule.escPos())
        out.write(ESC_BOLD_OFF)

        out.write(ESC_ALIGN_LEFT)
        out.write("CN Number : $creditNoteNumber\n".escPos())
        out.write("Orig Inv  : $originalInvoiceNumber\n".escPos())
        out.write("CN Date   : $creditNoteDate\n".escPos())
        out.write("Inv Date  : $originalInvoiceDate\n".escPos())
        // The reason can take several lines, each written with its own newline, while every other
        // reference field is a single line.
        creditNoteReasonLines(reason, paperWidthCols).forEach { out.write((it + "\n").escPos()) }
        out.write("Refund Via: $refundMode\n".escPos())
        out.write(rule.escPos())
        // The item block and its closing rule print only when there are returned lines.
        val itemRows = creditNoteItemLines(lines, paperWidthCols)
        if (itemRows.isNotEmpty()) {
            itemRows.forEach { out.write((it + "\n").escPos()) }
            out.write(rule.escPos())
        }

        out.write(ESC_BOLD_ON)
        out.write(formatColumns("REFUND TOTAL:", "", money(refundAmount), paperWidthCols).escPos())
        out.write(ESC_BOLD_OFF)
        out.write(rule.escPos())

        out.write(ESC_ALIGN_CENTER)
        out.write("\nCustomer Signature: ________________\n\n".escPos())
        out.write("Authorized Signatory\n\n\n".escPos())
        out.write(ESC_FEED_AND_CUT)
        return out.toByteArray()
    }

    /** Plain-text preview of the credit-note receipt. */
    fun generateCreditNoteTextPreview(
        creditNoteNumber: String,
        originalInvoiceNumber: String,
        originalInvoiceDate: String,
        refundAmount: Double,
        refundMode: String,
        reason: String,
        storeName: String = StoreProfile.current.displayName,
        storeGstin: String = StoreProfile.current.gstin,
        storeAddress: String = StoreProfile.current.fullAddress,
        storePhone: String = StoreProfile.current.phone,
        paperWidthCols: Int = 32,
        lines: List<CreditNoteLine> = emptyList(),
        creditNoteDate: String = nowText("d MMM yyyy"),
    ): String {
        // The text preview mirrors generateCreditNoteReceipt line for line, except that the refund
        // total uses its own padding instead of formatColumns.
        val sb = StringBuilder()
        val div = "-".repeat(paperWidthCols)
        sb.append(center(paperWidthCols, storeName)).append("\n")
        wrapWords(storeAddress, paperWidthCols).forEach { sb.append(center(paperWidthCols, it)).append("\n") }
        sb.append(center(paperWidthCols, "Phone: $storePhone")).append("\n")
        if (storeGstin.isNotBlank()) {
            sb.append(center(paperWidthCols, "GSTIN: $storeGstin")).append("\n")
        }
        sb.append(div).append("\n")
        sb.append(center(paperWidthCols, "CREDIT NOTE")).append("\n")
        sb.append(div).append("\n")
        sb.append("CN Number : $creditNoteNumber").append("\n")
        sb.append("Orig Inv  : $originalInvoiceNumber").append("\n")
        sb.append("CN Date   : $creditNoteDate").append("\n")
        sb.append("Inv Date  : $originalInvoiceDate").append("\n")
        creditNoteReasonLines(reason, paperWidthCols).forEach { sb.append(it).append("\n") }
        sb.append("Refund Via: $refundMode").append("\n")
        sb.append(div).append("\n")
        val itemRows = creditNoteItemLines(lines, paperWidthCols)
        if (itemRows.isNotEmpty()) {
            itemRows.forEach { sb.append(it).append("\n") }
            sb.append(div).append("\n")
        }
        val total = money(refundAmount)
        // The label is padded so the total ends at the right edge, with the label column at least
        // 14 wide. For example, width 32 and a 9-character total pad the label to 23. A total
        // longer than 18 characters pushes the line past the width.
        sb.append("REFUND TOTAL:".padEnd((paperWidthCols - total.length).coerceAtLeast(14)) + total).append("\n")
        sb.append(div).append("\n")
        sb.append("\nCustomer Signature: ________________\n").append("\n")
        sb.append(center(paperWidthCols, "Authorized Signatory")).append("\n")
        return sb.toString()
    }

    /** Column widths for [paperWidthCols] columns: name, qty, rate, amount. */
    private fun columns(paperWidthCols: Int): IntArray =
        if (paperWidthCols > 40) intArrayOf() else intArrayOf()

    private fun itemHeader(paperWidthCols: Int): String {
        // The header uses the default column widths. itemRow may widen the number columns for an
        // individual row, so that row's figures can sit to the right of the header titles.
        val (w1, w2, w3, w4) = columns(paperWidthCols).toList()
        return ("Item".padEnd(w1) + "Qty".padStart(w2) + "Rate".padStart(w3) + "Amount".padStart(w4))
            .replace('\n', ' ').replace('\r', ' ') + "\n"
    }

    /**
     * Item block: name, qty, rate and amount on the first row, the rest of a
     * long name on following rows, then the unit and [notes] wrapped below.
     */
    private fun itemRow(
        name: String,
        notes: List<String>,
        qty: Double,
        uom: String?,
        unitPrice: Double,
        total: Double,
        paperWidthCols: Int,
    ): String {
        val (w1, w2, w3, w4) = columns(paperWidthCols).toList()

        // Whole quantities lose their decimal part; fractional ones keep only significant decimals
        // after the trailing zeros are trimmed.
        val q = if (qty % 1 == 0.0) qty.toLong().toString() else String.format(Locale.US, "", qty).trimEnd('0')
        val r = String.format(Locale.US, "", unitPrice)
        val t = String.format(Locale.US, "", total)

        // Widen the number columns to fit; the name column gives up that room.
        var a1 = w1; var a2 = w2; var a3 = w3; var a4 = w4
        // grow adds up how far each number column falls short of its value's length plus one
        // separating space. Only columns that are too narrow contribute.
        val grow = (t.length + 1 - a4).coerceAtLeast(0) + (r.length + 1 - a3).coerceAtLeast(0) +
            (q.length + 1 - a2).coerceAtLeast(0)
        a4 = maxOf(a4, t.length + 1); a3 = maxOf(a3, r.length + 1); a2 = maxOf(a2, q.length + 1)
        // The name column gives up exactly the room the number columns gained, but never drops
        // below 6 characters, so very wide numbers can push the row past the paper width. For
        // example, if the defaults were 14/4/7/7 and the total were 8 characters, the amount
        // column would become 9 and the name column 12.
        a1 = maxOf(6, a1 - grow)

        // A long product name wraps onto following lines instead of being truncated.
        val cleanName = name.replace('\n', ' ').replace('\r', ' ')
        // ifEmpty keeps a row for a blank name, so the quantity and amounts still print.
        val nameLines = wrapWords(cleanName, a1).ifEmpty { listOf("") }
        val sb = StringBuilder()
        sb.append(nameLines[0].padEnd(a1))
        sb.append(q.padStart(a2)).append(r.padStart(a3)).append(t.padStart(a4)).append("\n")
        // Continuation name lines are neither indented nor padded; they carry only the rest of the
        // name.
        nameLines.drop(1).forEach { sb.append(it).append("\n") }
        val unitNote = uom?.takeIf { it.isNotBlank() }?.let {
            listOfNotNull(it.takeIf { u -> u.uppercase(Locale.ROOT) != "" }?.lowercase(Locale.ROOT))
        } ?: emptyList()
        (unitNote + notes).takeIf { it.isNotEmpty() }?.let { notes1 ->
            wrapWords(notes1.joinToString(" - "), paperWidthCols - 1)
                .forEach { sb.append(" ").append(it).append("\n") }
        }
        return sb.toString()
    }

    /** Word-wraps [text] to [width] columns; a word longer than a line is split. */
    private fun wrapWords(text: String, width: Int): List<String> {
        val lines = mutableListOf<String>()
        var line = ""
        // printable runs before any length is measured, so the wrap counts the characters that
        // will actually be printed, including a mapped character that turns into several, such as
        // an ellipsis.
        val plain = ThermalPrinterManager.printable(text.replace(Regex(""), " "))
        // Splitting on spaces and dropping empty pieces collapses runs of spaces. A word longer
        // than the width is chunked, and the width is forced to at least 1 so chunked never gets
        // zero.
        plain.split(" ").filter { it.isNotEmpty() }
            .flatMap { it.chunked(width.coerceAtLeast(1)) }
            .forEach { word ->
                if (line.isEmpty()) {
                    line = word
                } else if (line.length + 1 + word.length <= width) {
                    line = "$line $word"
                } else {
                    lines.add(line)
                    line = word
                }
            }
        if (line.isNotEmpty()) lines.add(line)
        // Blank or empty text returns an empty list, so callers that loop over it write nothing.
        return lines
    }

    private fun formatColumns(col1: String, col2: String, col3: String, totalWidth: Int): String {
        val cleanCol3 = ThermalPrinterManager.printable(col3)

        // Wider middle and amount columns on wide paper; the amount column grows to fit.
        val col2Width = if (totalWidth > 32) 10 else 8
        // The amount column widens to fit its value, so amounts are never cut; for example, on 32
        // columns the widths start at 14, 8 and 10. Any growth comes out of the label column,
        // which never drops below 6.
        val col3Width = maxOf(if (totalWidth > 32) 12 else 10, cleanCol3.length)
        val col1Width = maxOf(totalWidth - col2Width - col3Width, 6)

        // The label and middle columns are cut to their widths
        val c1 = ThermalPrinterManager.printable(col1).take(col1Width).padEnd(col1Width)
        // The label and middle values are cut to fit their columns. The label is left-aligned and
        // the middle value right-aligned.
        val c2 = ThermalPrinterManager.printable(col2).take(col2Width).padStart(col2Width)
        val c3 = cleanCol3.padStart(col3Width)
        
        return c1 + c2 + c3 + "\n"
    }

    /**
     * ESC/POS thermal printers take a single-byte code page, not Unicode. Map
     * known characters to an ASCII stand-in, keep printable ASCII and '\n',
     * and replace anything else with '?'.
     */
    internal fun printable(text: String): String {
        val sb = StringBuilder(text.length)
        for (ch in text) {
            when {
                // The mapping is checked before the ASCII range, so a mapped character never
                // becomes '?'. Tabs, carriage returns and every other unmapped non-ASCII character
                // do become '?'.
                ch in ASCII_FOR -> sb.append(ASCII_FOR[ch])
                ch.code in 0x20..0x7E || ch == '\n' -> sb.append(ch)
                else -> sb.append('?')
            }
        }
        return sb.toString()
    }

    private fun String.escPos(): ByteArray =
        printable(this).toByteArray(Charsets.US_ASCII)
}
