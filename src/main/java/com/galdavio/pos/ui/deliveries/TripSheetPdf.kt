/*
 * Renders one trip into a PDF of A4-sized pages by drawing text straight onto a canvas, and hands
 * the file to another app. share calls write, which draws a shared header and then one of three
 * layouts chosen by the kind string. write saves the result under the cache "exports" folder and
 * returns the file, and share wraps that file in a FileProvider URI. Inside write, the local
 * helpers share mutable page, canvas and y-cursor state, so drawing through row is what gives a
 * line automatic page breaks. Any kind other than "loading" or "dispatch" produces the settlement
 * layout.
 */
package com.galdavio.pos.ui.deliveries

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import com.galdavio.pos.data.remote.TripSheetDto
import com.galdavio.pos.data.store.StoreProfile
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs

/**
 * The paper around a trip.
 *
 * Three shapes: the **loading sheet** lists the item quantities going out on the trip; the
 * **dispatch summary** lists the bills leaving with it; the **settlement** lists what each bill
 * came back as, bill by bill. All plain canvas drawing.
 */
object TripSheetPdf {

    /**
     * Page size in points, where 595 by 842 is A4 at 72 points per inch; M is the left and right
     * margin used for every column position.
     */
    private const val W = 595
    private const val H = 842
    private const val M = 32f

    /** Open the sheet in another app — print it, or send it. */
    fun share(context: Context, s: TripSheetDto, kind: String) {
        val file = write(context, s, kind)
        // The authority is the package name plus ".fileprovider", and getUriForFile throws if no
        // provider with that authority covers the exports folder.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "${title(kind)} · ${s.trip.number}")
            // Without this grant the receiving app cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets this start from a context that is not an Activity.
        context.startActivity(Intent.createChooser(send, "Print or send").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * The else branch matches write, so an unknown kind is titled and laid out as a settlement.
     */
    private fun title(kind: String) = when (kind) {
        "loading" -> "Loading sheet"
        "dispatch" -> "Dispatch summary"
        else -> "Trip settlement"
    }

    fun write(context: Context, s: TripSheetDto, kind: String): File {
        val doc = PdfDocument()
        val bold = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 10f; isFakeBoldText = true; color = 0xFF000000.toInt() }
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 10f; color = 0xFF000000.toInt() }
        val big = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 15f; isFakeBoldText = true; color = 0xFF000000.toInt() }
        val line = Paint().apply { color = 0xFFCCCCCC.toInt(); strokeWidth = 0.8f }

        var pageNo = 1
        var page = doc.startPage(PdfDocument.PageInfo.Builder(W, H, pageNo).create())
        var c: Canvas = page.canvas
        // y is the baseline of the next text line, so it restarts at 46 on every page.
        var y = 46f

        fun newPageIfNeeded(room: Float) {
            // This breaks the page when the next row would reach within 32 points of the bottom:
            // with y = 800 and room 15, 815 >= 810 starts a new page.
            if (y + room >= H - 32) {
                doc.finishPage(page)
                page = doc.startPage(PdfDocument.PageInfo.Builder(W, H, ++pageNo).create())
                c = page.canvas
                y = 46f
            }
        }
        // Each cell is text, x and a right-align flag, and a right-aligned cell ends at x because
        // its measured width is subtracted. Text over 60 characters is cut.
        fun row(cells: List<Triple<String, Float, Boolean>>, p: Paint = text, h: Float = 15f) {
            newPageIfNeeded(h)
            cells.forEach { (t, x, right) ->
                val clipped = t.take(60)
                c.drawText(clipped, if (right) x - p.measureText(clipped) else x, y, p)
            }
            y += h
        }
        // This draws 10 points above the cursor, which sits under the header row that row just
        // advanced past, and it does no page-break check.
        fun rule() { c.drawLine(M, y - 10f, W - M, y - 10f, line) }

        val t = s.trip
        // The title bypasses row because it is always the first line of page one.
        c.drawText("${StoreProfile.current.displayName} · ${title(kind)}", M, y, big); y += 16f
        // Number and date always appear, and route, vehicle and driver are dropped when blank.
        row(listOf(Triple(
            listOf(
                t.number,
                t.date,
                t.route.takeIf { it.isNotBlank() }?.let { "Route $it" },
                t.vehicle.takeIf { it.isNotBlank() }?.let { "Vehicle $it" },
                t.driver.takeIf { it.isNotBlank() }?.let { "Driver $it" },
            ).filterNotNull().joinToString(" · "), M, false,
        )))
        y += 6f

        when (kind) {
            "loading" -> {
                // Item quantities going out on the trip.
                row(listOf(Triple("Item", M, false), Triple("Quantity", W - M - 163f, true), Triple("Unit", W - M - 153f, false), Triple("Bills", W - M, true)), bold)
                rule()
                s.items.forEach { r ->
                    row(listOf(
                        Triple(r.item, M, false),
                        Triple(plain(r.quantity), W - M - 163f, true),
                        Triple(r.unit, W - M - 153f, false),
                        Triple(r.bills.toString(), W - M, true),
                    ))
                }
                y += 6f
                row(listOf(Triple("${s.totals.bills} bills · value ${rs(s.totals.amount)}", M, false)), bold)
                y += 30f
                row(listOf(Triple("Loaded by ____________________        Checked by ____________________", M, false)))
            }
            "dispatch" -> {
                row(listOf(Triple("#", M, false), Triple("Customer", M + 20f, false), Triple("Bill", W - M - 263f, false), Triple("Amount", W - M - 103f, true), Triple("To collect", W - M, true)), bold)
                rule()
                s.bills.forEachIndexed { i, b ->
                    row(listOf(
                        Triple("${i + 1}", M, false),
                        Triple(b.party, M + 20f, false),
                        Triple(b.number, W - M - 263f, false),
                        Triple(rs(b.amount), W - M - 103f, true),
                        Triple(if (b.due > 0) rs(b.due) else "paid", W - M, true),
                    ))
                    // The contact line is drawn only when phone or address has text, with a
                    // tighter 13-point row.
                    if (b.phone.isNotBlank() || b.address.isNotBlank()) {
                        row(listOf(Triple(listOf(b.phone, b.address).filter { it.isNotBlank() }.joinToString(" · "), M + 20f, false)), h = 13f)
                    }
                    y += 8f
                }
                row(listOf(Triple("Total", M, false), Triple(rs(s.totals.amount), W - M - 103f, true), Triple(rs(s.totals.toCollect), W - M, true)), bold)
                y += 30f
                row(listOf(Triple("Driver ____________________        Dispatched by ____________________", M, false)))
            }
            else -> {
                // The settlement sheet.
                row(listOf(Triple("Bill", M, false), Triple("Customer", M + 98f, false), Triple("Outcome", W - M - 243f, false), Triple("Collected", W - M, true)), bold)
                rule()
                s.bills.forEach { b ->
                    val outcome = when (b.outcome) {
                        "PAID" -> "Paid"; "PARTIAL" -> "Part paid"; "CREDIT" -> "Credit"; "RETURNED" -> "Returned"; else -> "-"
                    } + (if (b.creditNoteNumber.isNotBlank()) " (${b.creditNoteNumber})" else "")
                    row(listOf(
                        Triple(b.number, M, false),
                        Triple(b.party, M + 98f, false),
                        Triple(outcome, W - M - 243f, false),
                        Triple(rs(b.cash + b.upi + b.cheque), W - M, true),
                    ))
                }
                y += 6f
                row(listOf(Triple("Cash ${rs(s.collected.cash)} · UPI ${rs(s.collected.upi)} · Cheques ${rs(s.collected.cheque)} · Collected ${rs(s.collected.total)}", M, false)), bold)
                // A null handover counts as 0. A positive cashShort reads "short" and a negative
                // one reads "extra" with its absolute value, so -50 shows as extra 50. A cashShort
                // of exactly zero is left out.
                row(listOf(Triple(
                    "Cash handed over ${rs(t.cashHandedOver ?: 0.0)}" +
                        (if (s.cashShort != 0.0) " · ${if (s.cashShort > 0) "short" else "extra"} ${rs(abs(s.cashShort))}"
                        else "") + " · left on credit ${rs(s.creditGiven)} · returned ${rs(s.returnedValue)}",
                    M, false,
                )))
                y += 30f
                row(listOf(Triple("Handed over by ____________________        Received by ____________________", M, false)))
            }
        }
        // The last page must be finished before writeTo.
        doc.finishPage(page)

        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        // Slashes become dashes so the trip number cannot create subfolders: "T/12" as loading
        // gives "T-12-loading.pdf". The same trip and kind overwrite the earlier file.
        val file = File(dir, "${t.number.replace("/", "-")}-$kind.pdf")
        FileOutputStream(file).use { doc.writeTo(it) }
        // use has already closed the stream, and closing the document releases its pages.
        doc.close()
        return file
    }
}
