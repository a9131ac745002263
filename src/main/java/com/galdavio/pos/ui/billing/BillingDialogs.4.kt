package com.galdavio.pos.ui.billing

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.formatQuantity
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/** Field label, with the unit the count is entered in. */
private fun stockFixLabel(target: StockFixTarget): String =
    "Total on hand (${target.uom})"

/**
 * Lets the cashier correct the stock count of a product. This is not a purchase;
 * the entered figure is handed to [onSave] once it parses as a number.
 */
@Composable
fun StockFixDialog(
    target: StockFixTarget,
    busy: Boolean,
    error: String?,
    onSave: (Double) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed by product so the figure is current whenever the dialog opens.
    var counted by remember(target.productId) { mutableStateOf(formatQuantity(target.currentStock)) }

    GaldavioDialog(
        title    = "Add stock",
        onDismiss = onDismiss,
        subtitle = "${target.name} · showing ${formatQuantity(target.currentStock)} ${target.uom} now",
    ) {
        Text(
            "This corrects the count — it is not a purchase, so no input tax is recorded. " +
                "If the stock came with a supplier bill, enter a purchase instead.",
            color = GaldavioColors.TextSecondary,
            fontSize = 13.sp,
        )
        // Only digits and dots are kept, capped at 10 characters, so a minus sign or letters never
        // reach the field; "1.2.3" still gets through and just fails to parse.
        OutlinedTextField(
            value         = counted,
            onValueChange = { input -> counted = input.filter { it.isDigit() || it == '.' }.take(10) },
            modifier      = Modifier.fillMaxWidth(),
            singleLine    = true,
            label         = { Text(stockFixLabel(target)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            shape         = RoundedCornerShape(10.dp),
        )
        // A null error shows nothing; otherwise the message sits under the field.
        error?.let {
            Text(it, color = GaldavioColors.DangerRed, fontSize = 13.sp)
        }
        // Save stays disabled while busy or while the text doesn't parse, including when it is
        // empty; the click parses the same text again, so onSave only receives a parsed value.
        GaldavioDialogActions(
            onDismiss,
            if (busy) "Saving…" else "Save count",
            { counted.toDoubleOrNull()?.let { onSave(it) } },
            enabled = !busy && counted.toDoubleOrNull() != null,
        )
    }
}
