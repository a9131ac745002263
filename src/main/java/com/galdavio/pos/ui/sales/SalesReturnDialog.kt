package com.galdavio.pos.ui.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.local.entities.InvoiceEntity
import com.galdavio.pos.ui.billing.ReturnLineUi
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.formatQuantity
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

private val RETURN_REASONS = listOf("Goods returned", "Damaged", "Wrong item", "Expired")

/**
 * Return from a past bill: how many of each line come back (what is left of it after earlier
 * returns), why, and how the refund goes (cash, or less on the customer's dues). [onValidate]
 * gets the bill id, reason, refund mode, quantity per invoice line and remarks.
 */
@Composable
fun SalesReturnDialog(
    invoice: InvoiceEntity,
    invoiceLines: List<ReturnLineUi>,
    isProcessing: Boolean,
    onValidate: (String, String, String, Map<String, Double>, String) -> Unit,
    onDismiss: () -> Unit,
    errorMessage: String? = null,
) {
    val qty = remember(invoice.id) { mutableStateMapOf<String, String>() }
    var reason by remember(invoice.id) { mutableStateOf(RETURN_REASONS.first()) }
    var refundMode by remember(invoice.id) { mutableStateOf("CASH") }
    var remarks by remember(invoice.id) { mutableStateOf("") }
    val back = invoiceLines.associate { it.invoiceItemId to (qty[it.invoiceItemId]?.toDoubleOrNull() ?: 0.0) }

    GaldavioDialog(
        title = "Return items",
        subtitle = "${invoice.invoiceNumber} · ${invoice.partyName ?: "Walk-in customer"}",
        width = 560.dp,
        onDismiss = onDismiss,
        canDismiss = !isProcessing,
        scrollable = true,
    ) {
        if (invoiceLines.isEmpty()) Text("No lines of this bill can come back.", color = GaldavioColors.textSecondary, fontSize = 13.sp)
        invoiceLines.forEach { l ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(l.name, fontSize = 14.sp)
                    Text(
                        "${formatQuantity(l.remaining)} can come back · ${inr(l.unitAmount)} each",
                        color = GaldavioColors.textTertiary, fontSize = 12.sp,
                    )
                }
                NumberField(qty[l.invoiceItemId].orEmpty(), { qty[l.invoiceItemId] = it }, "Qty", Modifier.width(110.dp))
            }
        }
        SelectField("Reason", RETURN_REASONS.map { SelectOption(it, it) }, reason, { reason = it })
        TextLine(remarks, { remarks = it }, "Remarks (optional)")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("CASH" to "Cash back", "KHATA_CREDIT" to "Less on their dues").forEach { (m, label) ->
                FilterChip(selected = refundMode == m, onClick = { refundMode = m }, label = { Text(label) })
            }
        }
        Text(
            "Refund about " + inr(invoiceLines.sumOf { back.getValue(it.invoiceItemId) * it.unitAmount }),
            color = GaldavioColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
        )
        ErrorLine(errorMessage)
        GaldavioDialogActions(
            onDismiss, if (isProcessing) "Saving…" else "Return",
            { onValidate(invoice.id, reason, refundMode, back, remarks) },
            enabled = !isProcessing,
        )
    }
}
