/*
 * write draws one fixed-size page with the shop header, the employee's identity, attendance days,
 * earnings, deductions, net pay and any employer contributions, then saves it as a file under the
 * cache's payslips folder. share calls write and hands the file to a chooser through a
 * FileProvider URI. A single running y coordinate moves down the page, and each drawn line
 * advances it, so the order of the drawing calls sets the layout.
 */
package com.galdavio.pos.util

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.galdavio.pos.data.remote.EmployeeDto
import com.galdavio.pos.data.remote.PayslipDto
import com.galdavio.pos.data.store.StoreProfile
import java.io.File
import java.io.FileOutputStream

/**
 * Builds a one-page payslip PDF and opens the share sheet. Employer contributions get
 * their own line at the bottom, apart from the employee's deductions.
 */
object PayslipPdf {

    /**
     * Page width and height are in PDF points (1/72 inch), about A5 portrait; M is the margin used
     * on the left, right and bottom.
     */
    private const val W = 420
    private const val H = 595
    private const val M = 28f

    /**
     * The authority is the package name plus ".fileprovider", and getUriForFile throws if no
     * provider with that authority covers the cache payslips folder. The read-URI flag lets the
     * chosen app open the file, and NEW_TASK lets this start from a context that is not an
     * activity.
     */
    fun share(context: Context, slip: PayslipDto, employee: EmployeeDto?, month: String) {
        val file = write(context, slip, employee, month)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Payslip · ${slip.name} · $month")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, "Send payslip").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Returns the saved PDF. Another call with the same name and month overwrites the earlier
     * file.
     */
    fun write(context: Context, slip: PayslipDto, employee: EmployeeDto?, month: String): File {
        val doc = android.graphics.pdf.PdfDocument()
        val page = doc.startPage(android.graphics.pdf.PdfDocument.PageInfo.Builder(W, H, 1).create())
        val c = page.canvas

        val title = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 15f; isFakeBoldText = true; color = android.graphics.Color.BLACK
        }
        val bold = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 10f; isFakeBoldText = true; color = android.graphics.Color.BLACK
        }
        val text = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 10f; color = android.graphics.Color.BLACK
        }
        val grey = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 9f; color = android.graphics.Color.DKGRAY
        }
        val rule = android.graphics.Paint().apply { color = android.graphics.Color.LTGRAY; strokeWidth = 0.8f }
        // The header comes from the current store profile, and the address is cut to its first 70
        // characters.
        val shop = StoreProfile.current

        // y is a text baseline, not the top of the line; blank address or GSTIN lines are skipped
        // without advancing it.
        var y = 42f
        c.drawText(shop.displayName, M, y, title); y += 14f
        if (shop.fullAddress.isNotBlank()) { c.drawText(shop.fullAddress.take(70), M, y, grey); y += 12f }
        if (shop.gstin.isNotBlank()) { c.drawText("GSTIN ${shop.gstin}", M, y, grey); y += 12f }
        y += 6f
        c.drawText("Payslip · $month", M, y, bold); y += 8f
        c.drawLine(M, y, W - M, y, rule); y += 16f

        // Draws the label at the left margin and the value right-aligned to the right margin by
        // measuring its width, then moves the shared y down 15 points.
        fun row(label: String, right: String, p: android.graphics.Paint = text) {
            c.drawText(label, M, y, p)
            val rw = p.measureText(right)
            c.drawText(right, W - M - rw, y, p)
            y += 15f
        }

        // Who.
        row("Name", slip.name, bold)
        if (slip.designation.isNotBlank()) row("Role", slip.designation)
        // Each identity row is left out when the employee is null or the field is blank.
        employee?.uan?.takeIf { it.isNotBlank() }?.let { row("UAN", it) }
        employee?.esicNumber?.takeIf { it.isNotBlank() }?.let { row("ESIC no.", it) }
        employee?.pan?.takeIf { it.isNotBlank() }?.let { row("PAN", it) }
        y += 4f; c.drawLine(M, y, W - M, y, rule); y += 16f

        // Days.
        row("Days in month", fmtD(slip.daysInMonth))
        row("Present / half days / absent", "${fmtD(slip.present)} / ${fmtD(slip.halfDays)} / ${fmtD(slip.absent)}")
        row("Paid leave / week offs / holidays", "${fmtD(slip.paidLeave)} / ${fmtD(slip.weekOffs)} / ${fmtD(slip.holidays)}")
        row("Paid days", fmtD(slip.paidDays), bold)
        y += 4f; c.drawLine(M, y, W - M, y, rule); y += 16f

        // Earnings.
        c.drawText("Earnings", M, y, bold); y += 15f
        // Any payType other than "MONTHLY" is labelled as a daily wage.
        val isMonthly = slip.payType == "MONTHLY"
        row(if (isMonthly) "Salary (${fmtM(slip.rate)} a month)" else "Wages (${fmtM(slip.rate)} a day)", fmtM(slip.basic))
        if (slip.overtimeAmount > 0) row("Overtime (${fmtD(slip.overtimeHours)} h)", fmtM(slip.overtimeAmount))
        if (slip.bonus > 0) row("Bonus", fmtM(slip.bonus))
        row("Gross pay", fmtM(slip.gross), bold)
        y += 6f
        c.drawText("Deductions", M, y, bold); y += 15f
        // The 12% and 0.75% are fixed label text; every amount comes from the slip as given and is
        // not computed here.
        if (slip.pfEmployee > 0) row("Provident fund (12% of ${fmtM(slip.pfWages)})", fmtM(slip.pfEmployee))
        if (slip.esiEmployee > 0) row("ESI (0.75%)", fmtM(slip.esiEmployee))
        if (slip.professionalTax > 0) row("Professional tax", fmtM(slip.professionalTax))
        if (slip.tds > 0) row("Income tax (TDS)", fmtM(slip.tds))
        if (slip.otherDeduction > 0) row("Other deductions", fmtM(slip.otherDeduction))
        if (slip.advanceRecovery > 0) row("Advance recovered", fmtM(slip.advanceRecovery))
        // Sums all six employee deductions, including zero ones not drawn above; for example, PF
        // 1800 + professional tax 200 gives 2000. Net pay below is read from slip.net, not derived
        // from gross minus this total.
        val totalDed = slip.pfEmployee + slip.esiEmployee + slip.professionalTax + slip.tds +
            slip.otherDeduction + slip.advanceRecovery
        row("Total deductions", fmtM(totalDed), bold)
        y += 4f; c.drawLine(M, y, W - M, y, rule); y += 18f

        // Net.
        row("Net pay", fmtM(slip.net), title)

        // Employer contributions, paid by the shop on top of the gross.
        val employerCost = slip.pfEmployerEpf + slip.pfEmployerEps + slip.esiEmployer
        // The PF figure is EPF plus EPS, with EPS repeated as pension, and ESI is appended only
        // when it is positive. For example, EPF 550 and EPS 1250 print as PF ₹ 1,800.00 (pension ₹
        // 1,250.00).
        if (employerCost > 0) {
            y += 4f
            c.drawText(
                "Paid by the shop on top: PF ${fmtM(slip.pfEmployerEpf + slip.pfEmployerEps)} " +
                    "(pension ${fmtM(slip.pfEmployerEps)})" +
                    if (slip.esiEmployer > 0) ", ESI ${fmtM(slip.esiEmployer)}" else "",
                M, y, grey
            )
            y += 12f
        }

        // The footer sits at a fixed baseline above the bottom margin, whatever y has reached.
        c.drawText("This is a computer-generated payslip.", M, H - M, grey)
        // The page must be finished before writeTo is called.
        doc.finishPage(page)

        val dir = File(context.cacheDir, "payslips").apply { mkdirs() }
        // Every character outside A-Z, a-z and 0-9 in the name becomes an underscore, so "A. B"
        // gives "A__B". The month is kept as given, except that the next line turns its spaces
        // into underscores.
        val safe = "Payslip_" + slip.name.replace(Regex("[^A-Za-z0-9]"), "_") + "_" + month + ".pdf"
        val file = File(dir, safe.replace(" ", "_"))
        // use closes the stream after writing, and the document is closed only after that.
        FileOutputStream(file).use { doc.writeTo(it) }
        doc.close()
        return file
    }

    private fun fmtM(v: Double): String = formatIndianCurrencyDecimal(v)
    /**
     * Whole values print without ".0", for example 26.0 prints as "26" and 1.5 as "1.5".
     */
    private fun fmtD(v: Double): String =
        if (v % 1.0 == 0.0) v.toInt().toString() else v.toString()
}
