/*
 * Draws invoices, credit notes and payment receipts onto pages of an Android PdfDocument, writes
 * each one to a PDF file in the app cache and returns that File. Each generator builds its own
 * Paints and moves a vertical cursor y down the page, drawing blocks at fixed offsets from it. It
 * then finishes the page, writes the document through a FileOutputStream and closes it. Store
 * details default from StoreProfile.current. The invoice also follows the store's print settings
 * for layout, language and optional columns, and it can run onto further pages. Shared helpers
 * spell an amount in Indian-style words and shorten text to a width with a trailing ellipsis.
 */
package com.galdavio.pos.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.galdavio.pos.data.remote.CreditNoteLine
import com.galdavio.pos.data.remote.InvoiceResponse
import com.galdavio.pos.data.remote.SalesReturnResponse
import com.galdavio.pos.data.store.PrintLabels
import com.galdavio.pos.data.store.StoreProfile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every call creates, finishes and closes its own PdfDocument, so calls share no drawing state;
 * only the page constants and the private helpers are common.
 */
object InvoicePdfGenerator {

    /**
     * Page size in PDF points, used for every page started here; MARGIN is the inset on all four
     * sides, so content ends at x = 595 - 36 = 559.
     */
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842
    private const val MARGIN = 36f

    /** Renders a QR encoding [text] as a square bitmap (black on white), or null on failure. */
    private fun qrBitmap(text: String, size: Int): Bitmap? = try {
        // bits[x, y] is true for a dark module of the size×size matrix; any exception from
        // encoding makes the whole function return null, and callers then just skip the image.
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // RGB_565 has no alpha, so every pixel is filled black or white; that is size² setPixel
        // calls, 57,600 for the 240-pixel e-invoice code.
        Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565).also { bmp ->
            for (x in 0 until size) for (y in 0 until size) {
                bmp.setPixel(x, y, if (bits[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
            }
        }
    } catch (_: Exception) { null }

    /**
     * Renders one invoice across as many pages as its rows and later blocks need. The header
     * defaults read StoreProfile.current at call time. customerPhone, when given, replaces the
     * invoice's party phone in the Bill To box, and either phone shows only when the party has no
     * GSTIN.
     */
    fun generateInvoicePdf(
        context: Context,
        invoice: InvoiceResponse,
        businessName: String = StoreProfile.current.displayName,
        branchAddress: String = StoreProfile.current.fullAddress,
        gstin: String = StoreProfile.current.gstin,
        state: String = StoreProfile.current.stateCode,
        customerPhone: String? = null
    ): File {
        val dir = File(context.cacheDir, "invoices").apply { mkdirs() }
        // Slashes become underscores so the number cannot add path segments, e.g. INV/24/7 gives
        // Invoice_INV_24_7.pdf; the same number maps to the same name, so regenerating overwrites
        // the earlier file.
        val safeInvNum = invoice.invoiceNumber.replace('/', '_').replace('\\', '_')
        val file = File(dir, "Invoice_${safeInvNum}.pdf")

        val document = PdfDocument()
        val pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 1).create()
        // page and canvas are vars because newPage swaps both, and every later draw goes to
        // whichever canvas is current.
        var page = document.startPage(pageInfo)
        var canvas = page.canvas

        // --- User Print Settings (layout, language, visible sections) ---
        val ps = StoreProfile.current.printSettings
        // lang picks label text through PrintLabels.t; "both" turns the table header into two
        // lines (English over Hindi) and "hi" blanks the printed declaration under the badge.
        val lang = ps.language
        fun label(key: String) = PrintLabels.t(key, lang)
        // Any layout other than "modern" or "compact" gets the default sizes and a hairline
        // separator; modern switches the accent colour, box tint and adds a stroked totals box,
        // while compact shrinks fonts, boxes and row heights.
        val modern = ps.layout == "modern"
        val compact = ps.layout == "compact"
        val accent = if (modern) Color.rgb(43, 58, 158) else Color.rgb(37, 99, 235)

        // Paints
        val primaryPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (modern) accent else Color.rgb(30, 41, 59)
            textSize = if (compact) 14f else 16f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val headerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(15, 23, 42)
            textSize = 11f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val boldPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(51, 65, 85)
            textSize = if (compact) 8.5f else 9.5f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val regularPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(71, 85, 105)
            textSize = if (compact) 8.5f else 9f
            typeface = Typeface.DEFAULT
        }
        val mutedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(100, 116, 139)
            textSize = 7.5f
            typeface = Typeface.DEFAULT
        }
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(226, 232, 240)
            strokeWidth = 1f
            style = Paint.Style.STROKE
        }
        val fillBlue = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = accent
            style = Paint.Style.FILL
        }
        val fillLight = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (modern) Color.rgb(245, 246, 251) else Color.rgb(241, 245, 249)
            style = Paint.Style.FILL
        }

        // y is the running baseline in points from the top; each block draws relative to it and
        // advances it, so resizing a block shifts everything below.
        var y = MARGIN + 10f

        // Blocks after the table end above this, clear of the footer and its signature line.
        val footerTop = PAGE_HEIGHT - MARGIN - 70f
        // Finishes this page and carries on at the top of the next.
        fun newPage() {
            // New pages are numbered by the count already in the document plus one, and y restarts
            // at MARGIN rather than MARGIN + 10, so continued content starts right at the top
            // margin.
            document.finishPage(page)
            page = document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, document.pages.size + 1).create())
            canvas = page.canvas
            y = MARGIN
        }

        // 1. Header banner strip
        canvas.drawRect(MARGIN, MARGIN - 10f, PAGE_WIDTH - MARGIN, MARGIN - 6f, fillBlue)
        // The banner strip sits inside the top margin; with y = 46 the name's baseline lands at
        // 60.
        canvas.drawText(businessName, MARGIN, y + 14f, primaryPaint)

        y += if (compact) 20f else 24f

        // 2. Branch address, GSTIN, Phone, State
        canvas.drawText(branchAddress, MARGIN, y, regularPaint)
        y += 12f
        // The phone always comes from the store profile, unlike the name, address, GSTIN and
        // state, which the caller may override.
        canvas.drawText("GSTIN: $gstin | ${label("state")}: $state | ${label("ph")}: ${StoreProfile.current.phone}", MARGIN, y, mutedPaint)

        // 2b. E-Invoice block (IRN + ACK + signed QR) when present
        invoice.einvoice?.let { ei ->
            y += 14f
            // The IRN and acknowledgement lines add 14 and then 10 to y; ackDate keeps its first
            // ten characters and prints empty when null.
            canvas.drawText("${label("irn")}: ${ei.irn}", MARGIN, y, mutedPaint)
            y += 10f
            canvas.drawText("${label("ack_no")}: ${ei.ackNo}   ${label("ack_date")}: ${ei.ackDate?.take(10) ?: ""}", MARGIN, y, mutedPaint)
            // Encoded at 240 pixels and scaled into an 84-point square flush with the right
            // margin, its top 20 above the acknowledgement baseline; a null bitmap just leaves
            // that area empty.
            qrBitmap(ei.signedQrCode, 240)?.let { qr ->
                val qrSize = 84f
                val dst = RectF(PAGE_WIDTH - MARGIN - qrSize, y - 20f, PAGE_WIDTH - MARGIN, y - 20f + qrSize)
                canvas.drawBitmap(qr, null, dst, null)
            }
            // This 50 plus the 18 added below puts the separator 68 below the acknowledgement
            // baseline, past the QR's bottom edge at 64.
            y += 50f
        }

        // 3. Document Type badge on right
        val docKey = when (invoice.docType.uppercase()) {
            "TAX_INVOICE" -> "tax_invoice"
            "BILL_OF_SUPPLY" -> "bill_of_supply"
            "CASH_MEMO" -> "cash_memo"
            "ESTIMATE" -> "estimate"
            else -> "bill"
        }
        // Unknown document types use the "bill" label; the looked-up text is upper-cased
        // afterwards.
        val docTitle = label(docKey).uppercase()
        // Paint(headerPaint) copies the header paint, so recolouring the badge leaves headerPaint
        // itself untouched.
        val docBadgePaint = Paint(headerPaint).apply { color = accent; textSize = 11f }
        val docTitleWidth = docBadgePaint.measureText(docTitle)
        val rightPadding = 20f
        // The box is the measured title plus 20 and the text starts 10 in, giving equal side
        // padding: a 100-point title draws a 120-point box from 439 to 559.
        val docBox = docTitleWidth + rightPadding
        canvas.drawRoundRect(PAGE_WIDTH - MARGIN - docBox, MARGIN, PAGE_WIDTH - MARGIN, MARGIN + 28f, 6f, 6f, fillLight)
        canvas.drawText(docTitle, PAGE_WIDTH - MARGIN - docBox + 10f, MARGIN + 18f, docBadgePaint)
        // Right-aligned under the badge at MARGIN + 38; Hindi output and types with no declaration
        // both draw an empty string.
        val rule = if (lang == "hi") "" else (DocWording.declaration(invoice.docType) ?: "")
        canvas.drawText(rule, PAGE_WIDTH - MARGIN - mutedPaint.measureText(rule), MARGIN + 38f, mutedPaint)

        y += 18f
        // Both branches mark the separator at y; modern draws a filled band about 2.5 points high
        // instead of a one-point line.
        if (modern) {
            canvas.drawRect(MARGIN, y - 1, PAGE_WIDTH - MARGIN, y + 1.5f, fillBlue)
        } else {
            canvas.drawLine(MARGIN, y, PAGE_WIDTH - MARGIN, y, linePaint)
        }
        y += if (compact) 8f else 12f

        // 4. Details & Bill To Section Boxes
        val boxWidth = (PAGE_WIDTH - 2 * MARGIN - 10f) / 2f
        // Two equal boxes with a 10-point gap, each (595 - 72 - 10) / 2 = 256.5 wide, the right
        // one starting at 302.5; text inside is ellipsized to width minus 16, leaving 8 points on
        // each side.
        val leftBoxX = MARGIN
        val rightBoxX = MARGIN + boxWidth + 10f
        // Five lines at lineStep below a 13-point first baseline end at 13 + 4 × 12 = 61, inside
        // the 68-point box (compact: 13 + 44 = 57 inside 58).
        val boxHeight = if (compact) 58f else 68f
        val lineStep = if (compact) 11f else 12f

        // Draw backgrounds for boxes
        canvas.drawRoundRect(leftBoxX, y, leftBoxX + boxWidth, y + boxHeight, 6f, 6f, fillLight)
        canvas.drawRoundRect(rightBoxX, y, rightBoxX + boxWidth, y + boxHeight, 6f, 6f, fillLight)

        // Left Box - Invoice Details
        canvas.drawText(ellipsize(label("details").uppercase(), boldPaint, boxWidth - 16f), leftBoxX + 8f, y + 13f, boldPaint)
        canvas.drawText(ellipsize("${label("number")}: ${invoice.invoiceNumber}", regularPaint, boxWidth - 16f), leftBoxX + 8f, y + 13f + lineStep, regularPaint)
        // Prefers createdAt, keeping its first 16 characters with T turned into a space so an ISO
        // timestamp shows date, hours and minutes; falls back to invoiceDate when createdAt is
        // null.
        val issuedRaw = invoice.createdAt?.take(16)?.replace('T', ' ') ?: invoice.invoiceDate
        canvas.drawText("${label("date")}: $issuedRaw", leftBoxX + 8f, y + 13f + 2 * lineStep, regularPaint)
        // Place of supply is the party's state code when non-blank, else the store state; the Bill
        // To box reuses the same value as the party state.
        val pos = invoice.partyStateCode?.takeIf { it.isNotBlank() } ?: state
        canvas.drawText(
            ellipsize("${label("place_of_supply")}: $pos", regularPaint, boxWidth - 16f),
            leftBoxX + 8f, y + 13f + 3 * lineStep, regularPaint
        )
        // A null cashier name prints as "Main Counter".
        canvas.drawText(
            ellipsize("${label("billed_by")}: ${invoice.cashierName ?: "Main Counter"}", regularPaint, boxWidth - 16f),
            leftBoxX + 8f, y + 13f + 4 * lineStep, regularPaint
        )

        // Right Box - Bill To
        canvas.drawText(ellipsize(label("bill_to").uppercase(), boldPaint, boxWidth - 16f), rightBoxX + 8f, y + 13f, boldPaint)
        // A null party name prints as the cash-customer label.
        canvas.drawText(ellipsize(invoice.partyName ?: label("cash_customer"), regularPaint, boxWidth - 16f), rightBoxX + 8f, y + 13f + lineStep, regularPaint)
        val gstShown = invoice.partyGstin?.takeIf { it.isNotBlank() }
        // A caller-supplied phone wins, and the invoice's phone is used only when non-blank; line
        // three shows the GSTIN if present, else the phone, else stays empty.
        val phoneShown = customerPhone ?: invoice.partyPhone?.takeIf { it.isNotBlank() }
        if (gstShown != null) {
            canvas.drawText("GSTIN: $gstShown", rightBoxX + 8f, y + 13f + 2 * lineStep, boldPaint)
        } else if (phoneShown != null) {
            canvas.drawText("${label("ph")}: $phoneShown", rightBoxX + 8f, y + 13f + 2 * lineStep, regularPaint)
        }
        canvas.drawText("${label("state")}: $pos", rightBoxX + 8f, y + 13f + 3 * lineStep, regularPaint)

        y += boxHeight + 10f

        // 5. Table of Items — columns follow the user's Print Settings
        // (HSN / Unit / Discount show only when enabled).
        val cols = ps.columns
        // Two header lines need 28 points; a single language uses 20.
        val bilingualHeader = lang == "both"
        val headerHeight = if (bilingualHeader) 28f else 20f
        // tableTop is where the table segment on the current page begins, used for the left and
        // right borders; it resets after each page break.
        var tableTop = y
        canvas.drawRect(MARGIN, y, PAGE_WIDTH - MARGIN, y + headerHeight, fillBlue)
        val tableHeaderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = if (bilingualHeader) 7.5f else 8.5f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        // Dynamic columns, laid out so they end where the amount column starts.
        val totalColW = 62f
        // Data columns are packed against the 62-point amount column. With every option on, widths
        // sum to 54 + 58 + 52 + 44 + 58 + 38 = 304, so the first starts at 559 - 62 - 304 = 193
        // and the rest follow at 247, 305, 357, 401 and 459.
        val colX_no = MARGIN + 6f
        val colX_item = MARGIN + 26f
        val right = PAGE_WIDTH - MARGIN
        val dataColWidths = mutableListOf<Pair<String, Float>>()
        if (cols.hsn) dataColWidths.add("hsn" to 54f)
        // The quantity column widens from 42 to 58 when the unit is printed after the number.
        dataColWidths.add("qty" to if (cols.unit) 58f else 42f)
        dataColWidths.add("rate" to 52f)
        if (cols.discount) dataColWidths.add("disc" to 44f)
        dataColWidths.add("taxable" to 58f)
        dataColWidths.add("gst" to 38f)
        val totalDataWidth = dataColWidths.sumOf { it.second.toDouble() }.toFloat()
        // cx0 advances inside map, so the order of dataColWidths fixes the left-to-right order on
        // the page.
        var cx0 = (right - totalColW - totalDataWidth).toFloat()
        val dataCols = dataColWidths.map { (key, wBase) ->
            DataCol(key, wBase, cx0).also { cx0 += wBase }
        }
        // Amounts are right-aligned 6 points inside the right edge.
        val colX_total = PAGE_WIDTH - MARGIN - 6f
        // Item names get the space between the item column and the first data column, minus 4: 193
        // - 62 - 4 = 127 with every option on, 307 - 62 - 4 = 241 with none.
        val itemMaxWidth = (dataCols.first().x - colX_item - 4f)

        // Single-line OR two-line EN + HI header texts
        fun drawHeader(key: String, xLeft: Float, alignRight: Boolean = false, maxW: Float = 1000f) {
            // Bilingual mode ignores lang and always shows English over Hindi, at y + 11 and y +
            // 21; a single line sits at y + 14, and the # header uses 17 to sit between the two
            // lines.
            val lines = if (bilingualHeader)
                listOf(PrintLabels.t(key, "en"), PrintLabels.t(key, "hi"))
            else listOf(PrintLabels.t(key, lang))
            lines.forEachIndexed { i, txt ->
                val t = ellipsize(txt, tableHeaderPaint, maxW)
                // Right-aligned headers end at xLeft; the amount header uses this, and its default
                // maxW of 1000 leaves it effectively untruncated.
                val x = if (alignRight) xLeft - tableHeaderPaint.measureText(t) else xLeft
                canvas.drawText(t, x, y + if (bilingualHeader) 11f + i * 10f else 14f, tableHeaderPaint)
            }
        }
        canvas.drawText("#", colX_no, y + (if (bilingualHeader) 17f else 14f), tableHeaderPaint)
        drawHeader("item", colX_item, maxW = itemMaxWidth)
        // Data headers are clipped 2 points short of their column width so neighbours don't touch.
        dataCols.forEach { dc -> drawHeader(dc.key, dc.x, maxW = dc.width - 2f) }
        drawHeader("amount", colX_total, alignRight = true)

        // Table rows
        y += headerHeight
        // Quantities are summed as doubles for the totals box.
        var totalQty = 0.0
        invoice.items.forEachIndexed { i, it ->
            totalQty += it.quantity
            // A second, muted batch line appears only when the batch column is on and the item has
            // batch text, making the row 28 tall (21 compact) instead of 18 (14).
            val showBatch = cols.batch && it.batchInfo.isNotBlank()
            val rowHeight = if (showBatch) (if (compact) 21f else 28f) else (if (compact) 14f else 18f)
            // Rows run to the page's margin; the rest of the table goes on the next page.
            if (y + rowHeight > PAGE_HEIGHT - MARGIN) {
                // Before moving on, the side borders close the segment drawn on this page. Rows
                // may run down to the bottom margin (y + rowHeight > 806), and the header band is
                // drawn only once, on the first page.
                canvas.drawLine(MARGIN, tableTop, MARGIN, y, linePaint)
                canvas.drawLine(PAGE_WIDTH - MARGIN, tableTop, PAGE_WIDTH - MARGIN, y, linePaint)
                newPage()
                tableTop = y
            }
            
            // Counting rows from 1, every second row (2, 4, 6 and so on) gets the light fill.
            if ((i + 1) % 2 == 0) {
                canvas.drawRect(MARGIN, y, PAGE_WIDTH - MARGIN, y + rowHeight, fillLight)
            }
            canvas.drawLine(MARGIN, y + rowHeight, PAGE_WIDTH - MARGIN, y + rowHeight, linePaint)
            
            // Row text baselines sit 13 below the row top (10 compact), and the batch line sits at
            // 23 (20).
            canvas.drawText("${i + 1}", colX_no, y + (if (compact) 10f else 13f), regularPaint)
            canvas.drawText(ellipsize(it.productName, boldPaint, itemMaxWidth), colX_item, y + (if (compact) 10f else 13f), boldPaint)
            if (showBatch) {
                canvas.drawText(
                    ellipsize("${label("batch")} ${it.batchInfo}", mutedPaint, itemMaxWidth),
                    colX_item, y + (if (compact) 20f else 23f), mutedPaint
                )
            }
            // Whole quantities drop the decimal: 2.0 prints 2 while 1.5 prints 1.5.
            val qtyStr = if (it.quantity % 1.0 == 0.0) it.quantity.toInt().toString() else it.quantity.toString()
            // The else branch serves the gst column, and toInt truncates, so a 12.5 rate prints
            // 12%. A null or zero discount prints blank, and a blank HSN prints a dash.
            dataCols.forEach { dc ->
                val v = when (dc.key) {
                    "hsn" -> it.hsnCode.ifBlank { "—" }
                    "qty" -> if (cols.unit) "$qtyStr ${it.uom}" else qtyStr
                    "rate" -> "%.2f".format(Locale.US, it.unitPrice)
                    "disc" -> it.discountAmount?.let { d -> if (d > 0) "%.2f".format(Locale.US, d) else "" } ?: ""
                    "taxable" -> "%.2f".format(Locale.US, it.taxableValue)
                    else -> "${it.taxRate.toInt()}%"
                }
                // Cells are ellipsized 3 points inside their column so adjacent values stay apart.
                canvas.drawText(ellipsize(v, regularPaint, dc.width - 3f), dc.x, y + (if (compact) 10f else 13f), regularPaint)
            }
            // The amount's right edge is colX_total, reached by subtracting its measured width.
            canvas.drawText(
                "%.2f".format(Locale.US, it.totalAmount),
                colX_total - boldPaint.measureText("%.2f".format(Locale.US, it.totalAmount)),
                y + (if (compact) 10f else 13f), boldPaint
            )
            y += rowHeight
        }

        // After the last row these borders close the final segment, from its tableTop.
        canvas.drawLine(MARGIN, tableTop, MARGIN, y, linePaint)
        canvas.drawLine(PAGE_WIDTH - MARGIN, tableTop, PAGE_WIDTH - MARGIN, y, linePaint)

        // 5. Summary & Tax Breakdown (left and right boxes)
        y += 10f
        // The summary needs 104 points; if its bottom would pass footerTop (842 - 36 - 70 = 736)
        // it moves to a new page. The payment and UPI blocks run the same test, so they end above
        // the customer signature line and the footer rule.
        if (y + 104f > footerTop) newPage()
        // The left box is 303.34 wide, then a 12-point gap; the right box starts at 351.34 and
        // runs to the margin, 207.66 wide.
        val splitBoxW = 303.34f
        val leftSummaryX = MARGIN
        val rightSummaryX = MARGIN + splitBoxW + 12f

        // Draw backgrounds
        canvas.drawRoundRect(leftSummaryX, y, leftSummaryX + splitBoxW, y + 104f, 6f, 6f, fillLight)
        canvas.drawRoundRect(rightSummaryX, y, PAGE_WIDTH - MARGIN, y + 104f, 6f, 6f, fillLight)
        
        if (modern) {
            val accentStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent; style = Paint.Style.STROKE; strokeWidth = 1.5f }
            canvas.drawRoundRect(rightSummaryX, y, PAGE_WIDTH - MARGIN, y + 104f, 6f, 6f, accentStroke)
        }

        // Left-side Tax Breakdown
        canvas.drawText(ellipsize(label("total_tax").uppercase(), boldPaint, splitBoxW - 16f), leftSummaryX + 8f, y + 14f, boldPaint)

        // Interstate invoices show one IGST line, and the rest show CGST, SGST and their sum; cess
        // shows only in the right-hand GST total.
        if (invoice.isInterstate) {
            canvas.drawText("${label("igst")}: ₹${"%.2f".format(Locale.US, invoice.totalIgst)}", leftSummaryX + 8f, y + 30f, regularPaint)
        } else {
            canvas.drawText("${label("cgst")}: ₹${"%.2f".format(Locale.US, invoice.totalCgst)}", leftSummaryX + 8f, y + 30f, regularPaint)
            canvas.drawText("${label("sgst")}: ₹${"%.2f".format(Locale.US, invoice.totalSgst)}", leftSummaryX + 8f, y + 44f, regularPaint)
            canvas.drawText("${label("total_tax")}: ₹${"%.2f".format(Locale.US, (invoice.totalCgst + invoice.totalSgst))}", leftSummaryX + 8f, y + 58f, boldPaint)
        }

        // Amount in words (Left-side grey box)
        val amountInWords = convertNumberToWords(invoice.grandTotal)
        // The words come from grandTotal and are ellipsized to the box, so a long amount loses its
        // tail.
        canvas.drawText(ellipsize("${label("amount_in_words")}:", boldPaint, splitBoxW - 16f), leftSummaryX + 8f, y + 74f, boldPaint)
        canvas.drawText(ellipsize(amountInWords, mutedPaint, splitBoxW - 16f), leftSummaryX + 8f, y + 88f, mutedPaint)

        // Right-side Breakdown box ("Totals" summary block)
        var totY = y + 16f
        // Inner width of the right box, 559 - 351.34 - 16 = 191.66; each row's label gets what
        // remains after its value and 6 points.
        val labelMaxWidth = (PAGE_WIDTH - MARGIN - rightSummaryX - 16f)
        
        // Each call draws one row at totY and moves totY down 14, so call order sets row order;
        // the label and value share one paint, bold or regular.
        fun drawTotRow(lbl: String, value: String, isBold: Boolean = false) {
            val valPaint = if (isBold) boldPaint else regularPaint
            val valWidth = valPaint.measureText(value)
            canvas.drawText(ellipsize(lbl, valPaint, labelMaxWidth - valWidth - 6f), rightSummaryX + 8f, totY, valPaint)
            canvas.drawText(value, PAGE_WIDTH - MARGIN - 8f - valWidth, totY, valPaint)
            totY += 14f
        }

        // Total quantity, whole numbers without decimals, over the number of lines, e.g. "7 / 3".
        drawTotRow("${label("qty")} / ${label("items")}:", "${if (totalQty % 1.0 == 0.0) totalQty.toInt() else totalQty} / ${invoice.items.size}")
        drawTotRow("${label("taxable_value")}:", "₹${"%.2f".format(Locale.US, invoice.subtotal)}")
        // Discount and round-off rows appear only when non-zero, so the box holds three to five
        // rows. With five, the rows end at y + 72, the rule at y + 84 and the grand total at y +
        // 92, inside the 104-point box.
        if (invoice.totalDiscount > 0) {
            drawTotRow("${label("discount_given")}:", "-₹${"%.2f".format(Locale.US, invoice.totalDiscount)}")
        }
        // Adds all four tax fields whatever isInterstate says.
        val taxTotal = invoice.totalCgst + invoice.totalSgst + invoice.totalIgst + invoice.totalCess
        drawTotRow("${label("gst")}:", "₹${"%.2f".format(Locale.US, taxTotal)}")
        // The sign comes from the format, so -0.4 prints as ₹-0.40.
        if (invoice.roundOff != 0.0) {
            drawTotRow("${label("round_off")}:", "₹${"%.2f".format(Locale.US, invoice.roundOff)}")
        }

        canvas.drawLine(rightSummaryX + 4f, totY - 2f, PAGE_WIDTH - MARGIN - 4f, totY - 2f, linePaint)
        totY += 4f

        val grandTotalPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = accent
            textSize = 12f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // The TOTAL label is shortened against the value's width, measured with the larger
        // grand-total paint.
        val valStr = "₹${"%.2f".format(Locale.US, invoice.grandTotal)}"
        val actualLabelWidth = grandTotalPaint.measureText(valStr)
        canvas.drawText(ellipsize(label("total").uppercase(), grandTotalPaint, labelMaxWidth - actualLabelWidth - 6f), rightSummaryX + 8f, totY + 2f, grandTotalPaint)
        canvas.drawText(valStr, PAGE_WIDTH - MARGIN - 8f - actualLabelWidth, totY + 2f, grandTotalPaint)

        // --- Payments + UPI settlement block (from Print Settings) ---
        y += 104f + 10f
        // Drawn when any payment exists or a balance is left on account; the 26-point band plus 8
        // points of space gives the 34 added below.
        if (invoice.payments.isNotEmpty() || invoice.creditAmount > 0) {
            if (y + 26f > footerTop) newPage()
            canvas.drawRoundRect(MARGIN, y, PAGE_WIDTH - MARGIN, y + 26f, 6f, 6f, fillLight)
            // Each payment prints as "MODE: ₹amount", joined by commas; a credit balance appends
            // the balance-due part, and the whole line is ellipsized to the inner page width.
            val payStr = invoice.payments.joinToString(", ") {
                "${it.paymentMode}: ₹" + String.format(Locale.US, "%.2f", it.amount)
            }
            canvas.drawText(
                ellipsize(
                    label("paid") + ": " + payStr +
                        (if (invoice.creditAmount > 0) " | " + label("balance_due") + ": ₹" +
                            "%.2f".format(Locale.US, invoice.creditAmount) else ""),
                    boldPaint, PAGE_WIDTH - 2 * MARGIN - 16f
                ),
                MARGIN + 8f, y + 16f, boldPaint
            )
            y += 34f
        }
        val upiId = StoreProfile.current.upiId
        // The UPI block needs both the bank option and a non-blank UPI ID.
        if (ps.bank && upiId.isNotBlank()) {
            // Settlement QR only when there is an outstanding on-account balance.
            val needQr = ps.upiQr && invoice.creditAmount > 0
            // With a QR the block is 76 tall to hold the 60-point code at its right edge;
            // otherwise it is 28, for the single pay-to line.
            val blockH = if (needQr) 76f else 28f
            if (y + blockH > footerTop) newPage()
            canvas.drawRoundRect(MARGIN, y, PAGE_WIDTH - MARGIN, y + blockH, 6f, 6f, fillLight)
            canvas.drawText(
                label("pay_to") + ": UPI $upiId",
                MARGIN + 8f, y + 16f, boldPaint
            )
            if (needQr) {
                // The link is built for the outstanding credit amount only; when upiLink returns
                // null, the 76-point block is still drawn but holds only the pay-to line.
                val payLink = StoreProfile.upiLink(
                    invoice.creditAmount,
                    com.galdavio.pos.util.UpiLink.billRef(invoice.invoiceNumber),
                    "Bill ${invoice.invoiceNumber}"
                )
                payLink?.let { link ->
                    qrBitmap(link, 200)?.let { qr ->
                        canvas.drawBitmap(qr, null, RectF(PAGE_WIDTH - MARGIN - 66f, y + 5f, PAGE_WIDTH - MARGIN - 6f, y + 65f), null)
                    }
                    canvas.drawText(
                        label("scan_to_pay") + " ₹" + "%.2f".format(Locale.US, invoice.creditAmount),
                        MARGIN + 8f, y + 32f, mutedPaint
                    )
                }
            }
            y += blockH + 8f
        }

        // 6. Bottom Signoff & Declarations
        val footerY = PAGE_HEIGHT - MARGIN - 45f
        // The footer rule sits at 842 - 36 - 45 = 761 on whichever page is current, which is the
        // last one.
        canvas.drawLine(MARGIN, footerY, PAGE_WIDTH - MARGIN, footerY, linePaint)

        if (invoice.creditAmount > 0) {
            val sigLine = MARGIN
            canvas.drawLine(sigLine, footerY - 16f, sigLine + 200f, footerY - 16f, linePaint)
            canvas.drawText(
                "${label("customer_signature")} · ₹" +
                    "%.2f".format(Locale.US, invoice.creditAmount) +
                    " ${label("on_account_of")}",
                sigLine, footerY - 5f, mutedPaint
            )
        }

        // 7. Terms & Declaration Row with Signatory Block
        val terms = StoreProfile.current.invoiceTerms.replace("\n", " ").trim()
        // Newlines become spaces because each text is drawn as one line; a blank declaration falls
        // back to the "certified" label.
        val declaration = StoreProfile.current.invoiceDeclaration.replace("\n", " ").trim()
            .ifBlank { label("certified") }
        // The signatory block owns the right 150 points, so with it on the left-hand text is
        // limited to 409 - 36 = 373; with it off, to 523.
        val signX = PAGE_WIDTH - MARGIN - 150f

        // Footer lines start at 773 and step 11: terms if any, then the declaration, then the
        // footer note, so the lowest lands at 795, above the bottom margin at 806.
        var declY = footerY + 12f
        val declMaxW = if (ps.signature) (signX - MARGIN) else (PAGE_WIDTH - 2 * MARGIN)
        if (terms.isNotEmpty()) {
            canvas.drawText(ellipsize("${label("terms")}: $terms", mutedPaint, declMaxW), MARGIN, declY, mutedPaint)
            declY += 11f
        }
        canvas.drawText(ellipsize(declaration, mutedPaint, declMaxW), MARGIN, declY, mutedPaint)
        declY += 11f
        if (ps.footerNote.isNotBlank()) {
            canvas.drawText(ellipsize(ps.footerNote.replace("\n", " "), boldPaint, declMaxW), MARGIN, declY, boldPaint)
        }

        // Signatory stamp block (right corner) — toggled in Print Settings
        if (ps.signature) {
            // "For <business>" is capped at 200 points and right-aligned at footerY + 12; the
            // signature label, defaulting to the authorised-signatory text, sits 26 lower to leave
            // room to sign.
            val authText = ellipsize("${label("for")} $businessName", boldPaint, 200f)
            canvas.drawText(authText, PAGE_WIDTH - MARGIN - boldPaint.measureText(authText), footerY + 12f, boldPaint)
            val sigLabel = ps.signatureLabel.ifBlank { label("authorised_signatory") }
            canvas.drawText(sigLabel, PAGE_WIDTH - MARGIN - mutedPaint.measureText(sigLabel), footerY + 38f, mutedPaint)
        }

        // The last page must be finished before writeTo; the whole document is written once, after
        // every page is drawn.
        document.finishPage(page)

        FileOutputStream(file).use { fos ->
            document.writeTo(fos)
        }
        // close releases the document's resources once the bytes are on disk.
        document.close()

        return file
    }

    /**
     * A resolved data column of the items table: its [key], its [width] and
     * left [x].
     */
    private data class DataCol(val key: String, val width: Float, val x: Float)

    /**
     * Draws a single-page credit note that references originalInvoiceNumber. It prints the reason
     * wrapped over as many lines as needed, up to 20 returned lines, and the refund in figures and
     * words. Refund mode, reason and the header come from the credit note and StoreProfile unless
     * passed in, and nothing here moves to a second page.
     */
    fun generateCreditNotePdf(
        context: Context,
        creditNote: SalesReturnResponse,
        originalInvoiceNumber: String,
        refundMode: String = creditNote.refundModeLabel,
        reason: String = creditNote.reasonText,
        businessName: String = StoreProfile.current.displayName,
        gstin: String = StoreProfile.current.gstin,
        lines: List<CreditNoteLine> = emptyList()
    ): File {
        val dir = File(context.cacheDir, "invoices").apply { mkdirs() }
        // Sanitize filename: replace forward and backward slashes
        val safeCnNum = creditNote.creditNoteNumber.replace('/', '_').replace('\\', '_')
        /**
         * Same slash replacement as invoices; the file lands in the same cache/invoices directory
         * with a CreditNote_ prefix.
         */
        val file = File(dir, "CreditNote_${safeCnNum}.pdf")

        val document = PdfDocument()
        val pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 1).create()
        /**
         * page and canvas are vals, so everything below draws on this one page.
         */
        val page = document.startPage(pageInfo)
        val canvas = page.canvas

        // Paints
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(220, 38, 38) // Red color for Credit Note
            textSize = 16f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val boldPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(51, 65, 85)
            textSize = 9.5f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(71, 85, 105)
            textSize = 9f
            typeface = Typeface.DEFAULT
        }
        val mutedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(100, 116, 139)
            textSize = 8f
            typeface = Typeface.DEFAULT
        }
        val headerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(15, 23, 42)
            textSize = 11f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(226, 232, 240)
            strokeWidth = 1f
            style = Paint.Style.STROKE
        }
        val fillRed = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(220, 38, 38)
            style = Paint.Style.FILL
        }

        var y = MARGIN + 10f

        // 1. Red header banner strip
        canvas.drawRect(MARGIN, MARGIN - 10f, PAGE_WIDTH - MARGIN, MARGIN - 6f, fillRed)

        // 2. Business Name & GSTIN
        canvas.drawText(businessName, MARGIN, y + 14f, titlePaint)
        y += 24f
        canvas.drawText("GSTIN: $gstin | State: ${StoreProfile.current.stateCode}", MARGIN, y, textPaint)

        // 3. Document Title
        val docTitle = "GST CREDIT NOTE"
        val docBadgePaint = Paint(headerPaint).apply { color = Color.rgb(220, 38, 38) }
        /**
         * Measured with headerPaint; docBadgePaint is a recoloured copy of the same size, so the
         * width matches the drawn text.
         */
        val width = headerPaint.measureText(docTitle)
        val padding = 20f
        val boxWidth = width + padding
        canvas.drawRoundRect(PAGE_WIDTH - MARGIN - boxWidth, MARGIN, PAGE_WIDTH - MARGIN, MARGIN + 28f, 6f, 6f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(254, 242, 242)
            style = Paint.Style.FILL
        })
        canvas.drawText(docTitle, PAGE_WIDTH - MARGIN - boxWidth + 10f, MARGIN + 18f, docBadgePaint)
        canvas.drawText("(Section 34 of CGST Act, 2017)", PAGE_WIDTH - MARGIN - mutedPaint.measureText("(Section 34 of CGST Act, 2017)"), MARGIN + 38f, mutedPaint)

        y += 20f
        canvas.drawLine(MARGIN, y, PAGE_WIDTH - MARGIN, y, linePaint)
        y += 16f

        // 4. Details Box — reason wrapped at word boundaries where possible
        val details = mutableListOf<String>()
        /**
         * Wrap width is the inner width less 12 of padding on each side: 595 - 72 - 24 = 499.
         */
        val maxWidth = PAGE_WIDTH - 2 * MARGIN - 24f
        var rest = "Reason for Issue: $reason"
        while (rest.isNotEmpty()) {
            // breakText gives how many leading characters fit; coerceAtLeast(1) makes each pass
            // consume at least one character even when none fit, so the loop always ends.
            val n = textPaint.breakText(rest, true, maxWidth, null).coerceAtLeast(1)
            // When the rest doesn't fit, the cut goes just after the last space before the limit
            // so words stay whole; if that space is at index 0 or missing, the cut is made at n
            // mid-word. Whitespace is trimmed at both sides of each cut.
            val cut = if (n < rest.length) {
                rest.lastIndexOf(' ', n - 1).takeIf { it > 0 }?.let { it + 1 } ?: n
            } else n
            details.add(rest.substring(0, cut).trimEnd())
            rest = rest.substring(cut).trimStart()
        }

        /**
         * One reason line gives a 120-point box, and each extra line adds 12, as do the offsets of
         * the refund-mode and status lines; three lines give 144.
         */
        val boxHeight = 120f + (details.size - 1) * 12f
        canvas.drawRoundRect(MARGIN, y, PAGE_WIDTH - MARGIN, y + boxHeight, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(254, 242, 242)
            style = Paint.Style.FILL
        })

        canvas.drawText("CREDIT NOTE DETAILS", MARGIN + 12f, y + 20f, boldPaint)
        canvas.drawText("Credit Note No: ${creditNote.creditNoteNumber}", MARGIN + 12f, y + 38f, textPaint)
        canvas.drawText("Original Invoice Ref: $originalInvoiceNumber", MARGIN + 12f, y + 54f, boldPaint)
        details.forEachIndexed { index, line ->
            canvas.drawText(line, MARGIN + 12f, y + 70f + index * 12f, textPaint)
        }
        canvas.drawText("Refund Mode: $refundMode", MARGIN + 12f, y + 86f + (details.size - 1) * 12f, textPaint)
        canvas.drawText("Status: ${creditNote.status} (Stock Re-inwarded to Inventory)", MARGIN + 12f, y + 102f + (details.size - 1) * 12f, boldPaint)

        /**
         * Skips the box plus a 20-point gap.
         */
        y += 140f + (details.size - 1) * 12f

        // Itemised breakdown of what's being returned.
        if (lines.isNotEmpty()) {
            canvas.drawText("ITEMS RETURNED", MARGIN, y, boldPaint)
            y += 14f
            // Only the first 20 returned lines print.
            lines.take(20).forEach { l ->
                val qtyStr = if (l.quantity % 1.0 == 0.0) l.quantity.toLong().toString()
                    else String.format(Locale.US, "%.3f", l.quantity).trimEnd('0').trimEnd('.')
                // Fractional quantities are formatted to three decimals, then trailing zeros and
                // any bare dot are removed: 0.25 prints 0.25, 2.5 prints 2.5, and 1.0004 rounds to
                // 1.000 and prints 1.
                val line = "${l.name} x $qtyStr"
                val amt = "₹${String.format(Locale.US, "%.2f", l.amount)}"
                // The name and quantity get the width left of the amount minus 12 and are cut by
                // breakText with no ellipsis.
                val maxW = (PAGE_WIDTH - 2 * MARGIN) - textPaint.measureText(amt) - 12f
                canvas.drawText(line.take(textPaint.breakText(line, true, maxW, null)), MARGIN, y, textPaint)
                canvas.drawText(amt, PAGE_WIDTH - MARGIN - textPaint.measureText(amt), y, textPaint)
                y += 13f
            }
            y += 10f
        }

        // 6. Total Refund Info
        canvas.drawRoundRect(MARGIN, y, PAGE_WIDTH - MARGIN, y + 60f, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(254, 242, 242) // Very light red
            style = Paint.Style.FILL
        })
        /**
         * A 14-point copy of the title paint, so the total shares its colour.
         */
        val amountPaint = Paint(titlePaint).apply { textSize = 14f }
        canvas.drawText("TOTAL REFUND / CREDIT AMOUNT:", MARGIN + 12f, y + 36f, amountPaint)
        val valText = "₹${"%.2f".format(Locale.US, creditNote.refundAmount)}"
        canvas.drawText(valText, PAGE_WIDTH - MARGIN - 12f - amountPaint.measureText(valText), y + 36f, amountPaint)

        // Amount in words
        val words = convertNumberToWords(creditNote.refundAmount)
        /**
         * The words sit 80 below the top of the 60-point refund box.
         */
        y += 80f
        canvas.drawText("Amount in Words: $words", MARGIN, y, boldPaint)

        // 7. Declaration footer
        val footerY = PAGE_HEIGHT - MARGIN - 45f
        canvas.drawLine(MARGIN, footerY, PAGE_WIDTH - MARGIN, footerY, linePaint)
        canvas.drawText("This credit note adjusts output tax liability under Section 34 of the CGST Act.", MARGIN, footerY + 14f, mutedPaint)

        val authText = "For $businessName"
        canvas.drawText(authText, PAGE_WIDTH - MARGIN - boldPaint.measureText(authText), footerY + 14f, boldPaint)
        
        val signText = "Authorized Signatory"
        canvas.drawText(signText, PAGE_WIDTH - MARGIN - mutedPaint.measureText(signText), footerY + 38f, mutedPaint)

        document.finishPage(page)

        FileOutputStream(file).use { fos ->
            document.writeTo(fos)
        }
        document.close()

        return file
    }

    @Throws(IOException::class)
    fun generatePaymentReceiptPdf(
        context: Context,
        receiptNumber: String,
        partyName: String,
        partyPhone: String?,
        amountPaid: Double,
        paymentMode: String,
        newBalance: Double,
        notes: String?,
        businessName: String = StoreProfile.current.displayName,
        businessGstin: String = StoreProfile.current.gstin,
        businessAddress: String = StoreProfile.current.fullAddress,
        cashierName: String = "Cashier"
    ): File {
        // Receipts use their own receipts directory in the cache.
        val pdfDir = File(context.cacheDir, "receipts")
        if (!pdfDir.exists()) {
            pdfDir.mkdirs()
        }
        // Here slashes and spaces become underscores; backslashes are left as they are.
        val safeNum = receiptNumber.replace("/", "_").replace(" ", "_")
        val file = File(pdfDir, "Receipt_$safeNum.pdf")

        val document = PdfDocument()
        val pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 1).create()
        val page = document.startPage(pageInfo)
        val canvas = page.canvas

        // Paints
        val textPaint = Paint().apply {
            color = Color.BLACK
            textSize = 10f
            isAntiAlias = true
        }
        val mutedPaint = Paint().apply {
            color = Color.DKGRAY
            textSize = 8.5f
            isAntiAlias = true
        }
        val boldPaint = Paint().apply {
            color = Color.BLACK
            textSize = 10f
            typeface = Typeface.DEFAULT_BOLD
            isAntiAlias = true
        }
        val titlePaint = Paint().apply {
            color = Color.BLACK
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            isAntiAlias = true
        }
        val premiumHeaderPaint = Paint().apply {
            color = Color.rgb(15, 23, 42)
            textSize = 12f
            typeface = Typeface.DEFAULT_BOLD
            isAntiAlias = true
        }
        val linePaint = Paint().apply {
            color = Color.rgb(203, 213, 225)
            strokeWidth = 1f
        }
        val cardPaint = Paint().apply {
            color = Color.rgb(248, 250, 252)
            style = Paint.Style.FILL
        }

        var y = MARGIN + 20f

        // Business Header
        canvas.drawText(businessName, MARGIN, y, titlePaint)
        y += 15f
        canvas.drawText(businessAddress, MARGIN, y, textPaint)
        y += 13f
        canvas.drawText("GSTIN: $businessGstin", MARGIN, y, textPaint)

        // Receipt Identifier Banner on Right
        val bannerX = PAGE_WIDTH - MARGIN - 210f
        val bannerY = MARGIN + 5f
        canvas.drawRect(bannerX, bannerY, PAGE_WIDTH - MARGIN, bannerY + 30f, cardPaint)
        canvas.drawText("OFFICIAL MONEY RECEIPT", bannerX + 12f, bannerY + 20f, premiumHeaderPaint)

        var infoY = bannerY + 45f
        canvas.drawText("Receipt No: $receiptNumber", bannerX, infoY, boldPaint)
        infoY += 14f
        // The date is the moment of drawing, in the device's default locale, not a time passed in
        // with the payment.
        val nowStr = SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.getDefault()).format(Date())
        canvas.drawText("Date: $nowStr", bannerX, infoY, textPaint)
        infoY += 14f
        canvas.drawText("Issued by: $cashierName", bannerX, infoY, textPaint)

        // y is reset to a fixed 125 (MARGIN + 89) so the rule clears the right-hand info column
        // whatever the left header drew.
        y = MARGIN + 89f
        canvas.drawLine(MARGIN, y, PAGE_WIDTH - MARGIN, y, linePaint)
        
        // Customer details section
        y += 20f
        canvas.drawText("RECEIVED FROM / CUSTOMER DETAILS", MARGIN, y, boldPaint)
        y += 15f
        canvas.drawText("Customer Name: $partyName", MARGIN, y, textPaint)
        if (!partyPhone.isNullOrBlank()) {
            y += 14f
            canvas.drawText("Mobile: $partyPhone", MARGIN, y, textPaint)
        }

        // Payment Info Card
        y += 30f
        // Card rows step 22 from 25 below its top: mode, amount, balance, then optional notes at
        // 91, inside the 110-point card.
        val cardHeight = 110f
        canvas.drawRoundRect(MARGIN, y, PAGE_WIDTH - MARGIN, y + cardHeight, 8f, 8f, cardPaint)

        var cardTextY = y + 25f
        canvas.drawText("Payment Mode", MARGIN + 20f, cardTextY, boldPaint)
        canvas.drawText(paymentMode, MARGIN + 160f, cardTextY, textPaint)
        cardTextY += 22f

        canvas.drawText("Amount Received", MARGIN + 20f, cardTextY, boldPaint)
        val greenPaint = Paint().apply {
            color = Color.rgb(22, 163, 74)
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            isAntiAlias = true
        }
        canvas.drawText("₹${"%.2f".format(Locale.US, amountPaid)}", MARGIN + 160f, cardTextY, greenPaint)
        cardTextY += 22f

        canvas.drawText("Balance After Payment", MARGIN + 20f, cardTextY, boldPaint)
        // A positive balance prints as due; zero or a negative balance prints "₹0.00 (Fully
        // Settled)".
        val balanceClr = if (newBalance > 0.0) Color.rgb(220, 38, 38) else Color.rgb(22, 163, 74)
        val balPaint = Paint().apply { color = balanceClr; textSize = 11f; typeface = Typeface.DEFAULT_BOLD; isAntiAlias = true }
        val balStr = if (newBalance > 0.0) "₹${"%.2f".format(Locale.US, newBalance)} (Due)" else "₹0.00 (Fully Settled)"
        canvas.drawText(balStr, MARGIN + 160f, cardTextY, balPaint)
        cardTextY += 22f

        if (!notes.isNullOrBlank()) {
            canvas.drawText("Remarks / Notes: $notes", MARGIN + 20f, cardTextY, textPaint)
        }

        y += cardHeight + 35f
        val amountInWords = convertNumberToWords(amountPaid)
        canvas.drawText("Amount in Words: $amountInWords", MARGIN, y, boldPaint)

        // Footer
        val footerY = PAGE_HEIGHT - MARGIN - 45f
        canvas.drawLine(MARGIN, footerY, PAGE_WIDTH - MARGIN, footerY, linePaint)
        canvas.drawText("Thank you for your payment! Keep this receipt for your records.", MARGIN, footerY + 14f, mutedPaint)

        val signText = "For $businessName"
        canvas.drawText(signText, PAGE_WIDTH - MARGIN - boldPaint.measureText(signText), footerY + 14f, boldPaint)
        val authText = "Authorized Signatory"
        canvas.drawText(authText, PAGE_WIDTH - MARGIN - mutedPaint.measureText(authText), footerY + 38f, mutedPaint)

        document.finishPage(page)

        FileOutputStream(file).use { fos ->
            document.writeTo(fos)
        }
        document.close()

        return file
    }

    /**
     * Rounds to whole paise first: 1234.5 becomes 123450, so 1234 rupees and 50 paise, worded
     * "Rupees One Thousand Two Hundred Thirty Four and Fifty Paise Only". Zero rupees print as
     * "Zero", and paise appear only when positive.
     */
    private fun convertNumberToWords(amount: Double): String {
        val roundedDouble = Math.round(amount * 100.0)
        val rupees = roundedDouble / 100
        val paiseRem = roundedDouble % 100

        val rupeeWords = if (rupees == 0L) "Zero" else convertLongToWords(rupees)
        val paiseFragment = if (paiseRem > 0) " and ${convertLongToWords(paiseRem)} Paise" else ""
        return "Rupees $rupeeWords$paiseFragment Only"
    }

    /**
     * Spells a non-negative count in the Indian grouping of hundreds, thousands, lakhs and crores.
     */
    private fun convertLongToWords(n: Long): String {
        val units = arrayOf("", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen", "Nineteen")
        val tens = arrayOf("", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety")

        // Each branch names the leading group and recurses on the remainder, every word followed
        // by a space. 250000 gives wordsFor(2) + "Lakh " + wordsFor(50000), i.e. "Two Lakh Fifty
        // Thousand ". Zero returns empty so round figures add no extra word, and the crore branch
        // recurses on its quotient, so 1,000,000,000 reads "One Hundred Crore".
        fun wordsFor(num: Long): String {
            if (num == 0L) return ""
            if (num < 20L) return units[num.toInt()] + " "
            if (num < 100L) return tens[(num / 10L).toInt()] + " " + wordsFor(num % 10L)
            if (num < 1000L) return units[(num / 100L).toInt()] + " Hundred " + wordsFor(num % 100L)
            if (num < 100_000L) return wordsFor(num / 1000L) + "Thousand " + wordsFor(num % 1000L)
            if (num < 10_000_000L) return wordsFor(num / 100_000L) + "Lakh " + wordsFor(num % 100_000L)
            return wordsFor(num / 10_000_000L) + "Crore " + wordsFor(num % 10_000_000L)
        }

        // trim drops the trailing space that every word carries.
        return wordsFor(n).trim()
    }
}

/**
 * Truncate [text] with a trailing "…" so it renders within [width] px at
 * the paint's current size.
 */
internal fun ellipsize(text: String, paint: Paint, width: Float): String {
    // Text that already fits is returned unchanged.
    if (paint.measureText(text) <= width) return text
    // Otherwise one character is dropped at a time until the prefix plus "…" fits, with one
    // measurement per step; if nothing fits, the result is "…" alone.
    var end = text.length
    while (end > 0 && paint.measureText(text.substring(0, end) + "…") > width) end--
    return text.substring(0, end) + "…"
}
