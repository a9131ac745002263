/*
 * Builds the bill's totals block from the invoice held in f. Content picks which rows to show and
 * passes each label and amount to BillDetailLine, which lays out one row. Content is an extension
 * on LazyItemScope, so it is called from inside a lazy list item.
 */
package com.galdavio.pos.ui.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.InvoiceResponse
import com.galdavio.pos.data.remote.PaymentResponse
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

import java.util.Locale

/**
 * Totals block of the bill detail, shown as a LazyList item below the line
 * items: Before GST → GST (IGST+CGST+SGST) → Cess → Round-off → Total,
 * followed by the Paid amounts per payment mode.
 */
internal class BillDetailTotalsItem(private val f: InvoiceResponse) {
  @Composable
  fun LazyItemScope.Content() {
    HorizontalDivider(color = GaldavioColors.borderSubtle)
    Spacer(Modifier.height(6.dp))
    BillDetailLine("Before GST", f.subtotal)
    // The three tax parts make up one GST row. For example, CGST 9 + SGST 9 + IGST 0 shows a
    // single GST line of 18.
    val gst = f.totalCgst + f.totalSgst + f.totalIgst
    if (gst > 0) BillDetailLine("GST", gst)
    if (f.totalCess > 0) BillDetailLine("Cess", f.totalCess)
    // Round-off is tested with != 0.0 rather than > 0, so a negative adjustment such as -0.40
    // still gets its own row.
    if (f.roundOff != 0.0) BillDetailLine("Round-off", f.roundOff)
    BillDetailLine("Total", f.grandTotal, bold = true)
    Spacer(Modifier.height(8.dp))
    // Each payment becomes one row, in list order. Both credit spellings become "Credit". Other
    // modes are lowercased, get a capital first letter and have underscores turned to spaces, so
    // UPI_QR becomes "Upi qr".
    f.payments.forEach { p: PaymentResponse ->
      val mode = if (p.paymentMode.uppercase(Locale.US) in listOf("KHATA_CREDIT", "CREDIT")) "Credit"
        else p.paymentMode.lowercase().replaceFirstChar { it.uppercase() }.replace("_", " ")
      BillDetailLine("Paid · $mode", p.amount)
    }
  }

  @Composable
  private fun BillDetailLine(label: String, v: Double, bold: Boolean = false) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 3.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      Text(
        label,
        modifier = Modifier.weight(1f),
        color = if (bold) GaldavioColors.textPrimary else GaldavioColors.textSecondary,
        fontSize = 14.sp,
        fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
      )
      Text(
        formatIndianCurrencyDecimal(v),
        fontSize = 14.sp,
        fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
      )
    }
  }
}
