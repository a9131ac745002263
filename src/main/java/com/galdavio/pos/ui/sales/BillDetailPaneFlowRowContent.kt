/*
 * Renders the action buttons for one invoice, and each button passes that invoice to its matching
 * callback. Reprint, WhatsApp, View PDF and Send Link always appear. Bill Estimate, Return,
 * Exchange and Cancel appear only when the invoice's docType and status, a non-null callback, or
 * canCancelBill allow it. Each click lambda is remembered with its callback and the invoice as
 * keys, so a new lambda is built only when one of them changes.
 */
package com.galdavio.pos.ui.sales

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.galdavio.pos.data.local.entities.InvoiceEntity

/**
 * onBillEstimate and onExchange are the only nullable callbacks, and a null value hides their
 * button. Being private vals, they can be smart-cast to non-null inside the checks below.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class BillDetailPaneFlowRowContent(
  private val onReprint: (InvoiceEntity) -> Unit,
  private val invoice: InvoiceEntity,
  private val onWhatsApp: (InvoiceEntity) -> Unit,
  private val onViewPdf: (InvoiceEntity) -> Unit,
  private val onSendLink: (InvoiceEntity) -> Unit,
  private val onBillEstimate: ((InvoiceEntity) -> Unit)?,
  private val onReturn: (InvoiceEntity) -> Unit,
  private val onExchange: ((InvoiceEntity) -> Unit)?,
  private val onCancel: (InvoiceEntity) -> Unit
) {
  @Composable
  fun invoke(FlowRow: FlowRowScope) {
    // Reprint is the only filled Button; every other action uses OutlinedButton with the same 10
    // dp corner radius.
    Button(
      shape = RoundedCornerShape(10.dp),
      onClick = remember(onReprint, invoice) { { onReprint(invoice) } },
      content = { Text("Reprint") })
    OutlinedButton(
      shape = RoundedCornerShape(10.dp),
      onClick = remember(onWhatsApp, invoice) { { onWhatsApp(invoice) } },
      content = { Text("WhatsApp") })
    OutlinedButton(
      shape = RoundedCornerShape(10.dp),
      onClick = remember(onViewPdf, invoice) { { onViewPdf(invoice) } },
      content = { Text("View PDF") })
    OutlinedButton(
      shape = RoundedCornerShape(10.dp),
      onClick = remember(onSendLink, invoice) { { onSendLink(invoice) } },
      content = { Text("Send Link") })
    // Estimates can be turned into a bill when the caller supports it
    if (invoice.docType == "ESTIMATE" && onBillEstimate != null) {
      OutlinedButton(
        shape = RoundedCornerShape(10.dp),
        onClick = remember(onBillEstimate, invoice) { { onBillEstimate(invoice) } },
        content = { Text("Bill Estimate") })
    }
    // Return is offered only for non-estimate documents whose status is neither RETURNED nor
    // CANCELLED. For example, an ESTIMATE shows no Return or Exchange, whatever its status.
    if ((invoice.status != "RETURNED" && invoice.status != "CANCELLED") && invoice.docType != "ESTIMATE") {
      OutlinedButton(
        shape = RoundedCornerShape(10.dp),
        onClick = remember(onReturn, invoice) { { onReturn(invoice) } },
        content = { Text("Return") })
      // Exchange sits inside the Return check, so it needs that same status and docType gate and
      // also a non-null onExchange.
      if (onExchange != null) {
        OutlinedButton(
          shape = RoundedCornerShape(10.dp),
          onClick = remember(onExchange, invoice) { { onExchange(invoice) } },
          content = { Text("Exchange") })
      }
    }
    // Cancel is decided only by canCancelBill, apart from the Return gate, so its visibility can
    // differ from Return's for the same invoice.
    if (canCancelBill(invoice)) {
      OutlinedButton(
        shape = RoundedCornerShape(10.dp),
        onClick = remember(onCancel, invoice) { { onCancel(invoice) } },
        content = { Text("Cancel") })
    }
  }
}
