/*
 * Produces product price labels in three forms: PDF pages drawn on an Android Canvas with ZXing
 * barcode bitmaps, TSPL command text for thermal label printers, and a job that hands a finished
 * PDF to the system print service. generateLabelPdf picks a page size from the template and then
 * either repeats one drawing routine once per copy or tiles the copies 24 to an A4 page. It writes
 * the document into the app cache and returns the File, which a caller can pass to
 * printPdfDocument to stream it unchanged to the print framework. Both drawing routines call
 * generateBarcodeBitmap and scale the result into a fixed rectangle. All three output forms choose
 * the barcode text the same way: barcode, else SKU, else the first 8 characters of the id in upper
 * case.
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
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object BarcodeLabelGenerator {

    /**
     * Renders a barcode bitmap using ZXing MultiFormatWriter.
     * Uses EAN_13 / EAN_8 for strict 13/8-digit barcodes, CODE_128 otherwise.
     */
    fun generateBarcodeBitmap(rawCode: String, width: Int = 300, height: Int = 80): Bitmap {
        // Whitespace is trimmed and an empty result is replaced by a fixed default, so the format
        // check and the encoder always receive at least one character.
        val formattedCode = rawCode.trim().ifEmpty { "GALDAVIO" }
        
        // Only all-digit strings of exactly 13 or 8 characters use EAN; e.g. "8901234567890" gives
        // EAN_13, "12345678" gives EAN_8, while "ABC-12" or a 12-digit code gives CODE_128.
        val format = when {
            formattedCode.length == 13 && formattedCode.all { it.isDigit() } -> BarcodeFormat.EAN_13
            formattedCode.length == 8 && formattedCode.all { it.isDigit() } -> BarcodeFormat.EAN_8
            else -> BarcodeFormat.CODE_128
        }

        return try {
            // A margin of 0 asks ZXing for no quiet zone, so the bars span the full bitmap width;
            // the label layouts supply their own padding around the bitmap.
            val hints = mapOf(
                EncodeHintType.MARGIN to 0
            )
            val writer = MultiFormatWriter()
            val bitMatrix = writer.encode(formattedCode, format, width, height, hints)
            
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // Copies the matrix into the bitmap one pixel at a time: set bits become black bars,
            // clear bits white. Only the requested width × height area is read.
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            bitmap
        } catch (e: Exception) {
            // Fallback to CODE_128 directly if parsing fails
            val fallbackWriter = MultiFormatWriter()
            // The retry keeps only letters and digits and encodes a fixed run of zeros if nothing
            // remains; e.g. "AB-12/x" becomes "AB12x". An exception thrown here is not caught and
            // reaches the caller.
            val bitMatrix = fallbackWriter.encode(
                formattedCode.filter { it.isLetterOrDigit() }.ifEmpty { "000000" }, 
                BarcodeFormat.CODE_128, 
                width, 
                height, 
                mapOf(EncodeHintType.MARGIN to 0)
            )
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            bitmap
        }
    }

    /**
     * Generates an A4-sized, card-sized, or sticker-sized label PDF.
     */
    fun generateLabelPdf(
        context: Context,
        product: ProductCacheEntity,
        storeName: String = "GALDAVIO STORE",
        copies: Int = 1,
        template: LabelTemplate = LabelTemplate.ITEM_LABEL_50X25,
        includeMrp: Boolean = true,
        includeDate: Boolean = true
    ): File {
        // Labels are written under the app's cache directory, in a "labels" subfolder created on
        // first use.
        val labelDir = File(context.cacheDir, "labels")
        if (!labelDir.exists()) {
            labelDir.mkdirs()
        }

        // Uses the first 15 characters of the product name, with each character outside ASCII
        // letters and digits turned into an underscore, then the current time in milliseconds;
        // e.g. "Milk 1L" gives "Label_Milk_1L_<millis>.pdf", so exports made in different
        // milliseconds get different names.
        val fileName = "Label_${product.name.take(15).replace(Regex("[^a-zA-Z0-9]"), "_")}_${System.currentTimeMillis()}.pdf"
        val pdfFile = File(labelDir, fileName)

        val pdfDocument = PdfDocument()
        // The date is read once per call, so every copy in the document shows the same packed
        // date, formatted with the device's default locale.
        val sdf = SimpleDateFormat("dd/MM/yy", Locale.getDefault())
        val todayStr = sdf.format(Date())

        when (template) {
            LabelTemplate.ITEM_LABEL_50X25 -> {
                // Standard 50mm x 25mm thermal / sticker label (Roughly 141pt x 70pt)
                val pageWidth = (50f * MM_TO_PT).toInt()
                // toInt truncates the converted sizes (≈141.7 and ≈70.9), so the page is a
                // fraction of a point smaller than the exact millimetre size.
                val pageHeight = (25f * MM_TO_PT).toInt()
                
                // One page per copy, with page numbers starting at 1; copies of 0 or less add no
                // pages in this branch.
                for (copyIndex in 1..copies) {
                    val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, copyIndex).create()
                    val page = pdfDocument.startPage(pageInfo)
                    val canvas = page.canvas
                    
                    // Each page's canvas origin is the page's top-left corner, so the routine
                    // treats the whole page as its label box.
                    drawItemLabel50x25(
                        canvas, pageWidth.toFloat(), pageHeight.toFloat(), 
                        product, storeName, todayStr, includeMrp, includeDate
                    )
                    pdfDocument.finishPage(page)
                }
            }
            
            LabelTemplate.SHELF_TAG_75X50 -> {
                // Standard 75mm x 50mm shelf tag / talker (Roughly 212pt x 141pt)
                val pageWidth = (75f * MM_TO_PT).toInt()
                // The truncated size is 212 × 141 pt; drawShelfTalker75x50 uses fixed y offsets up
                // to about 137 pt, which fit inside this height.
                val pageHeight = (50f * MM_TO_PT).toInt()
                
                for (copyIndex in 1..copies) {
                    val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, copyIndex).create()
                    val page = pdfDocument.startPage(pageInfo)
                    val canvas = page.canvas
                    
                    drawShelfTalker75x50(
                        canvas, pageWidth.toFloat(), pageHeight.toFloat(), 
                        product, storeName, todayStr, includeMrp, includeDate
                    )
                    pdfDocument.finishPage(page)
                }
            }
            
            LabelTemplate.A4_SHEET_24UP -> {
                // Standard A4 Sheet layout: 3 columns x 8 rows = 24 labels per page
                val pageWidth = 595 // A4 width in points
                val pageHeight = 842 // A4 height in points
                val cols = 3
                val rows = 8
                val labelsPerPage = cols * rows
                val paddingX = 14f
                val paddingY = 24f
                // Worked: (595 − 28) / 3 = 189 pt per column and (842 − 48) / 8 = 99.25 pt per
                // row.
                val labelWidth = (pageWidth.toFloat() - paddingX * 2) / cols
                val labelHeight = (pageHeight.toFloat() - paddingY * 2) / rows
                
                // Ceiling division: 24 copies give 1 page, 25 give 2, and 30 give 2 (24, then 6).
                // With 0 copies Kotlin's truncating division gives 0 + 1, so one page with no
                // labels.
                val totalPages = (copies - 1) / labelsPerPage + 1
                
                var remainingCopies = copies
                for (p in 1..totalPages) {
                    val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, p).create()
                    val page = pdfDocument.startPage(pageInfo)
                    val canvas = page.canvas
                    
                    // Only the last page can be partial; cells fill left to right, then top to
                    // bottom.
                    val copiesOnThisPage = minOf(remainingCopies, labelsPerPage)
                    for (i in 0 until copiesOnThisPage) {
                        // e.g. i = 7 gives column 1, row 2, so the cell origin is (14 + 189, 24 +
                        // 198.5).
                        val col = i % cols
                        val row = i / cols
                        
                        val drawX = paddingX + col * labelWidth
                        val drawY = paddingY + row * labelHeight
                        
                        // save and restore bracket the translate, so each cell is positioned from
                        // the page origin; without restore the offsets would add up from one cell
                        // to the next.
                        canvas.save()
                        canvas.translate(drawX, drawY)
                        
                        // Draw light gray border for cutting help
                        val borderPaint = Paint().apply {
                            color = Color.LTGRAY
                            style = Paint.Style.STROKE
                            strokeWidth = 0.5f
                        }
                        // The border is inset 2 pt inside the cell, so the borders of neighbouring
                        // cells do not overlap.
                        canvas.drawRect(2f, 2f, labelWidth - 2f, labelHeight - 2f, borderPaint)
                        
                        // isSheet = true selects larger padding, larger fonts and a 32 pt barcode
                        // to fill the 189 × 99.25 pt cell.
                        drawItemLabel50x25(
                            canvas, labelWidth, labelHeight, 
                            product, storeName, todayStr, includeMrp, includeDate, isSheet = true
                        )
                        canvas.restore()
                    }
                    remainingCopies -= copiesOnThisPage
                    pdfDocument.finishPage(page)
                }
            }
        }

        // The file is written only after every page is finished; the document is closed afterwards
        // to release its resources.
        FileOutputStream(pdfFile).use { fos ->
            pdfDocument.writeTo(fos)
        }
        pdfDocument.close()

        return pdfFile
    }

    /**
     * Draw compact 50mm x 25mm label layout.
     */
    private fun drawItemLabel50x25(
        canvas: Canvas,
        w: Float,
        h: Float,
        product: ProductCacheEntity,
        storeName: String,
        dateStr: String,
        includeMrp: Boolean,
        includeDate: Boolean,
        isSheet: Boolean = false
    ) {
        // Most positions in this routine are fixed offsets from the label's top-left corner; only
        // the centre, barcode width, right edge and footer depend on w and h.
        val pad = if (isSheet) 6f else 4f
        
        // 1. Draw Header Store Name
        val storePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = if (isSheet) 7.5f else 6.5f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        // Store name and title are capped by character count (24 and 28), not by measured text
        // width.
        val storeTruncated = storeName.uppercase().take(24)
        canvas.drawText(storeTruncated, w / 2f, pad + 7f, storePaint)

        // 2. Draw Product Title
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            textSize = if (isSheet) 8.5f else 7.5f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.LEFT
        }
        val titleTruncated = product.name.take(28)
        canvas.drawText(titleTruncated, pad, pad + 17f, titlePaint)

        // 3. Draw Barcode bitmap
        val codeStr = product.barcode.ifBlank { product.sku.ifBlank { product.id.take(8).uppercase() } }
        // The 280 × 50 px bitmap is scaled by drawBitmap into the destination rectangle, whatever
        // the label size.
        val barcodeBitmap = generateBarcodeBitmap(codeStr, width = 280, height = 50)
        
        val bcLeft = pad + 4f
        val bcTop = pad + 20f
        // On a single 141 pt wide label: pad 4 gives a barcode at x = 8, width 141 − 8 − 8 = 125,
        // top 24 and height 22.
        val bcWidth = w - pad * 2 - 8f
        val bcHeight = if (isSheet) 32f else 22f
        
        canvas.drawBitmap(barcodeBitmap, null, RectF(bcLeft, bcTop, bcLeft + bcWidth, bcTop + bcHeight), null)
        
        // 4. Barcode Plain digits below bitmap
        val codeDigitsPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = if (isSheet) 6.5f else 5.5f
            typeface = Typeface.MONOSPACE
            textAlign = Paint.Align.CENTER
        }
        // Worked on a single label: 24 + 22 + 6 = 52. The footer baseline is 70 − 4 − 2 = 64, and
        // the small line above it is at 59.
        val digitsY = bcTop + bcHeight + (if (isSheet) 7f else 6f)
        canvas.drawText(codeStr, w / 2f, digitsY, codeDigitsPaint)

        // 5. Bottom Footer: Price and info
        val footerY = h - pad - 2f
        val boldPricePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = if (isSheet) 11f else 9.5f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.RIGHT
        }
        // Locale.US keeps a dot as the decimal separator whatever the device locale; the price is
        // right-aligned against the right padding.
        val priceText = "₹ ${String.format(Locale.US, "%.2f", product.retailSellingPrice)}"
        canvas.drawText(priceText, w - pad, footerY, boldPricePaint)

        val smallInfoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.GRAY
            textSize = if (isSheet) 6.5f else 5.5f
            typeface = Typeface.DEFAULT
            textAlign = Paint.Align.LEFT
        }
        
        val leftFooterStr = when {
            // A struck-through MRP appears only when includeMrp is set and the MRP exceeds the
            // selling price; e.g. MRP 120 and price 99 show "MRP: ₹120" struck through over
            // "(Incl. Taxes)". Otherwise the unit is shown, followed by the packed date or the tax
            // note.
            includeMrp && product.retailMrp > product.retailSellingPrice -> {
                val mrpStr = "MRP: ₹${String.format(Locale.US, "%.0f", product.retailMrp)}"
                // Both left footer lines share this paint, so strike-through is turned off again
                // before the second line is drawn.
                smallInfoPaint.isStrikeThruText = true
                canvas.drawText(mrpStr, pad, footerY - 5f, smallInfoPaint)
                smallInfoPaint.isStrikeThruText = false
                "(Incl. Taxes)"
            }
            else -> {
                canvas.drawText("Unit: ${product.uom}", pad, footerY - 5f, smallInfoPaint)
                if (includeDate) "PKD: $dateStr" else "(Incl. Taxes)"
            }
        }
        // Draw left footer text
        canvas.drawText(leftFooterStr, pad, footerY, smallInfoPaint)
    }

    /**
     * Draw expanded 75mm x 50mm shelf talker with features.
     */
    private fun drawShelfTalker75x50(
        canvas: Canvas,
        w: Float,
        h: Float,
        product: ProductCacheEntity,
        storeName: String,
        dateStr: String,
        includeMrp: Boolean,
        includeDate: Boolean
    ) {
        // On the ~212 × 141 pt page the layout runs from top to bottom: a 20 pt dark band, name
        // lines at 33 and 44, a price box from 50 to 95, the barcode from 104 to 130 and its
        // digits at 137.
        val pad = 8f
        
        // 1. Background Dark header line
        val darkColor = Color.rgb(30, 41, 59)
        val bgPaint = Paint().apply {
            color = darkColor
            style = Paint.Style.FILL
        }
        canvas.drawRect(0f, 0f, w, 20f, bgPaint)
        
        val headerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 8.5f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.LEFT
        }
        // Unlike on the small label, the store name is not truncated here; the HSN code is
        // right-aligned in the same band only when it is not blank.
        canvas.drawText(storeName.uppercase(), pad, 14f, headerPaint)
        
        // HSN Code On Top
        if (product.hsnCode.isNotBlank()) {
            val metaPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.LTGRAY
                textSize = 7f
                textAlign = Paint.Align.RIGHT
            }
            canvas.drawText("HSN: ${product.hsnCode}", w - pad, 14f, metaPaint)
        }

        // 2. Title Wrap
        val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 10f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        
        // Simple word wrap for name (max width limits)
        val words = product.name.split(" ")
        var line1 = ""
        var line2 = ""
        for (word in words) {
            if (line1.length + word.length < 24 && line2.isEmpty()) {
                line1 += (if (line1.isEmpty()) "" else " ") + word
            } else {
                line2 += (if (line2.isEmpty()) "" else " ") + word
            }
        }
        
        canvas.drawText(line1, pad, 33f, namePaint)
        if (line2.isNotEmpty()) {
            // The second line is cut to 30 characters, and any words beyond that are not shown.
            canvas.drawText(line2.take(30), pad, 44f, namePaint)
        }

        // 3. Price block (Highlight box!)
        val boxTop = 50f
        val boxHeight = 45f
        val priceBoxPaint = Paint().apply {
            color = Color.rgb(241, 245, 249) // Slate 100
            style = Paint.Style.FILL
        }
        canvas.drawRoundRect(pad, boxTop, w - pad, boxTop + boxHeight, 6f, 6f, priceBoxPaint)
        
        // Selling Price (Big Highlight)
        val priceLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(71, 85, 105) // Slate 600
            textSize = 7f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        canvas.drawText("OUR PRICE (INCL. TAXES)", pad + 6f, boxTop + 12f, priceLabelPaint)
        
        val priceValuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(15, 23, 42) // Slate 900
            textSize = 20f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val priceStr = "₹ ${String.format(Locale.US, "%.2f", product.retailSellingPrice)}"
        canvas.drawText(priceStr, pad + 6f, boxTop + 35f, priceValuePaint)
        
        // UOM text next to price
        val uomPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(100, 116, 139) // Slate 500
            textSize = 9f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        // The unit text starts 4 pt after the measured price width, so it follows the price
        // however many digits it has.
        val priceWidth = priceValuePaint.measureText(priceStr)
        canvas.drawText("/ ${product.uom}", pad + 6f + priceWidth + 4f, boxTop + 35f, uomPaint)

        // MRP and Savings (Right aligned inside box)
        if (includeMrp && product.retailMrp > product.retailSellingPrice) {
            val savings = product.retailMrp - product.retailSellingPrice
            // toInt truncates the percentage: MRP 120 and price 99 give savings of 21 and 17.5%,
            // shown as "SAVE ₹21 (17% OFF)".
            val discountPercent = (100 * (savings / product.retailMrp)).toInt()
            
            val mrpPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.GRAY
                textSize = 8f
                isStrikeThruText = true
                textAlign = Paint.Align.RIGHT
            }
            val mrpStr = "MRP: ₹${String.format(Locale.US, "%.2f", product.retailMrp)}"
            canvas.drawText(mrpStr, w - pad - 6f, boxTop + 16f, mrpPaint)
            
            val saveLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(22, 101, 52) // Green 800
                textSize = 9f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textAlign = Paint.Align.RIGHT
            }
            val saveStr = "SAVE ₹${String.format(Locale.US, "%.0f", savings)} ($discountPercent% OFF)"
            canvas.drawText(saveStr, w - pad - 6f, boxTop + 33f, saveLabelPaint)
        }

        // 4. Bottom block: Barcode and details
        val codeStr = product.barcode.ifBlank { product.sku.ifBlank { product.id.take(8).uppercase() } }
        val barcodeBitmap = generateBarcodeBitmap(codeStr, width = 260, height = 45)
        
        val bcW = 110f
        val bcH = 26f
        val bcX = pad
        // The barcode is a fixed 110 × 26 pt at the left padding, 9 pt below the price box, so it
        // starts at y = 104.
        val bcY = boxTop + boxHeight + 9f
        
        canvas.drawBitmap(barcodeBitmap, null, RectF(bcX, bcY, bcX + bcW, bcY + bcH), null)
        
        // Digits under barcode
        val digitsPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 6f
            typeface = Typeface.MONOSPACE
            textAlign = Paint.Align.LEFT
        }
        canvas.drawText(codeStr, bcX + 4f, bcY + bcH + 7f, digitsPaint)
        
        // 5. Bottom Right: Packed date and tax rate
        val metaPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            textSize = 7f
            textAlign = Paint.Align.RIGHT
        }
        if (includeDate) {
            canvas.drawText("PKD / BATCH: $dateStr", w - pad, bcY + 14f, metaPaint)
        }
        // toInt truncates the rate, so 12.5 shows "GST: 12%"; a rate of zero or below shows
        // EXEMPT.
        val gstStr = if (product.taxRate > 0) "GST: ${product.taxRate.toInt()}%" else "GST: EXEMPT"
        canvas.drawText(gstStr, w - pad, bcY + 24f, metaPaint)
    }

    /**
     * Generates a TSPL print script payload for raw thermal label printers.
     */
    fun generateTsplScript(
        product: ProductCacheEntity,
        storeName: String,
        copies: Int,
        template: LabelTemplate
    ): String {
        val codeStr = product.barcode.ifBlank { product.sku.ifBlank { product.id.take(8).uppercase() } }
        val sdf = SimpleDateFormat("dd/MM/yy", Locale.getDefault())
        val dateStr = sdf.format(Date())
        
        val sb = StringBuilder()
        // SIZE uses the template's millimetre dimensions, GAP declares a 2 mm gap between labels,
        // DIRECTION sets print orientation and CLS clears the image buffer before the drawing
        // commands.
        sb.append("SIZE ${template.widthMm} mm, ${template.heightMm} mm\n")
        sb.append("GAP 2 mm, 0 mm\n")
        sb.append("DIRECTION 1\n")
        sb.append("CLS\n")
        
        when (template) {
            // TEXT and BARCODE positions are fixed printer dots and are not scaled to the template
            // size; every other template, A4_SHEET_24UP included, uses the else layout.
            LabelTemplate.ITEM_LABEL_50X25 -> {
                // Store name at top
                sb.append("TEXT 10,8,\"2\",0,1,1,\"${tsplEscape(storeName)}\"\n")
                // Product Name
                sb.append("TEXT 10,30,\"1\",0,1,1,\"${tsplEscape(product.name.take(24))}\"\n")
                // Barcode
                sb.append("BARCODE 10,50,\"128\",30,1,0,2,2,\"${codeStr}\"\n")
                // Price line
                val prefix = if (product.retailMrp > product.retailSellingPrice) "MRP:Rs.${product.retailMrp.toInt()}" else "PKD:$dateStr"
                // There is no includeMrp switch here: the MRP is shown whenever it exceeds the
                // selling price. Prices are cut to whole rupees by toInt, e.g. 99.90 gives
                // "Rs.99".
                sb.append("TEXT 10,105,\"1\",0,1,1,\"$prefix\"\n")
                // Selling Price (Bold, Big!)
                sb.append("TEXT 180,100,\"3\",0,1,1,\"Rs.${product.retailSellingPrice.toInt()}\"\n")
            }
            else -> {
                // Header
                sb.append("TEXT 15,15,\"3\",0,1,1,\"${tsplEscape(storeName)}\"\n")
                // Detailed Title
                sb.append("TEXT 15,45,\"2\",0,1,1,\"${tsplEscape(product.name.take(28))}\"\n")
                // Big retail price
                sb.append("TEXT 15,80,\"3\",0,1,1,\"OUR PRICE: Rs.${product.retailSellingPrice.toInt()} / ${product.uom}\"\n")
                // MRP details
                if (product.retailMrp > product.retailSellingPrice) {
                    val savings = product.retailMrp - product.retailSellingPrice
                    sb.append("TEXT 15,115,\"2\",0,1,1,\"MRP: Rs.${product.retailMrp.toInt()} SAVE: Rs.${savings.toInt()}\"\n")
                }
                // Barcode
                sb.append("BARCODE 15,150,\"128\",45,1,0,2,2,\"${codeStr}\"\n")
            }
        }
        
        // PRINT copies,1 prints the buffered label image the requested number of times, one copy
        // per set.
        sb.append("PRINT ${copies},1\n")
        return sb.toString()
    }

    /**
     * Triggers system print job for the generated PDF label file.
     */
    fun printPdfDocument(context: Context, pdfFile: File, jobName: String) {
        // Returns without any feedback when the print service is not available.
        val printManager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager ?: return
        
        val adapter = object : PrintDocumentAdapter() {
            override fun onLayout(
                oldAttributes: PrintAttributes?,
                newAttributes: PrintAttributes?,
                cancellationSignal: CancellationSignal?,
                callback: LayoutResultCallback?,
                extras: Bundle?
            ) {
                // A cancelled layout is reported before any document info is built.
                if (cancellationSignal?.isCanceled == true) {
                    callback?.onLayoutCancelled()
                    return
                }
                // The page count is left unknown because the PDF is not parsed; passing true marks
                // the content as changed on every layout pass.
                val info = PrintDocumentInfo.Builder(pdfFile.name)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                    .build()
                callback?.onLayoutFinished(info, true)
            }

            override fun onWrite(
                pages: Array<out PageRange>?,
                destination: ParcelFileDescriptor?,
                cancellationSignal: CancellationSignal?,
                callback: WriteResultCallback?
            ) {
                // Copies the whole file whatever page ranges are requested and reports ALL_PAGES;
                // any exception, including one from a null destination, is passed to onWriteFailed
                // with its message.
                try {
                    FileInputStream(pdfFile).use { input ->
                        FileOutputStream(destination?.fileDescriptor).use { output ->
                            input.copyTo(output)
                        }
                    }
                    callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (e: Exception) {
                    callback?.onWriteFailed(e.message)
                }
            }
        }

        // The adapter reads pdfFile on every write, so the file must stay in place until the job
        // has finished; the default attributes leave the choices to the system print dialog.
        printManager.print(jobName, adapter, PrintAttributes.Builder().build())
    }

    /**
     * Writes a double quote inside a TSPL quoted field as the TSPL escape sequence.
     */
    private fun tsplEscape(text: String): String = text.replace("\"", "\\[\"]")

    /**
     * Points per millimetre: 72 points per inch divided by 25.4 mm per inch.
     */
    private const val MM_TO_PT = 2.8346457f
}
