package com.galdavio.pos.ui.online

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.SalesOrderDto
import com.galdavio.pos.ui.components.ItemLinePicker
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/** Change-order: edit the order's lines before saving. The delivery fee line is carried through
 *  untouched. */
@Composable
fun ChangeOrderDialog(o: SalesOrderDto, busy: Boolean, onSave: (List<Map<String, Any?>>) -> Unit, onDismiss: () -> Unit) {
    data class Draft(val productId: String, val name: String, val unitId: String?, val unitName: String?, val quantity: String)

    // remember has no key, so the drafts are built from o only once; a new o while the dialog
    // stays open does not reset them.
    var lines by remember {
        /**
         * The delivery fee line is matched by its product name, so it never becomes an editable
         * draft and is never part of the saved lines.
         */
        mutableStateOf(o.items.filter { it.productName != "Delivery charges" }.map {
            Draft(it.product, it.productName, it.unit, it.unitName, it.quantity.trimZero().ifBlank { "0" })
        })
    }
    var picking by remember { mutableStateOf(false) }
    GaldavioDialog(title = "Change ${o.number}", onDismiss = onDismiss, widthDp = 520.dp) {
        lines.forEachIndexed { i, l ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(l.name, Modifier.weight(1f), color = GaldavioColors.textPrimary, fontSize = 14.sp)
                // Edits go by index into a fresh list, so assigning lines triggers recomposition.
                NumberField(l.quantity, { v -> lines = lines.mapIndexed { j, x -> if (j == i) x.copy(quantity = v) else x } },
                    suffix = l.unitName, modifier = Modifier.width(110.dp))
                TextButton(onClick = { lines = lines.filterIndexed { j, _ -> j != i } }) { Text("Remove", color = GaldavioColors.error) }
            }
        }
        TextButton(onClick = { picking = true }, contentPadding = PaddingValues(0.dp)) { Text("+ Add product") }
        val fee = o.items.firstOrNull { it.productName == "Delivery charges" }
        if (fee != null) Text("The delivery fee of ${inr(fee.rate)} stays as agreed.",
            color = GaldavioColors.textSecondary, fontSize = 12.sp)
        // Save needs at least one positive quantity; text that doesn't parse counts as 0, and such
        // lines are dropped from the saved list rather than blocking it.
        GaldavioDialogActions(primaryText = if (busy) "Saving…" else "Save changes", primaryEnabled = !busy &&
                lines.any { (it.quantity.toDoubleOrNull() ?: 0.0) > 0.0 },
            onPrimary = {
                onSave(lines.filter { (it.quantity.toDoubleOrNull() ?: 0.0) > 0.0 }.map {
                    // Quantity is sent as the typed text, and unit_id may be null.
                    mapOf("product_id" to it.productId, "quantity" to it.quantity, "unit_id" to it.unitId)
                })
            }, onDismiss = onDismiss)
    }
    if (picking) ItemLinePicker(title = "Add to ${o.number}",
        onPicked = { p -> lines = lines + Draft(p.product.id, p.product.name, p.unit?.id,
            p.unit?.name ?: p.product.uom, p.quantity.toString().trimZero().ifBlank { "1" }); picking = false },
        onDismiss = { picking = false })
}
