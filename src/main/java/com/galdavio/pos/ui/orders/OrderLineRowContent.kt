/*
 * Renders the editable fields of one order line for either a sales or a purchase order, chosen by
 * `sales`. Every edit writes back by replacing `lines[index]` with a copy of `line` that has one
 * field changed, so the caller's list holds all state. Sales lines take their price, tax and total
 * from `quoted`, and the rate and discount can only be edited when `canAgree` is true. Purchase
 * lines build their rate from `prices` and their GST choices from `orderDate`, and work out the
 * amount here.
 */
package com.galdavio.pos.ui.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.ui.components.Figure
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.formatQuantity
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

// Editor content for one order line inside its panel.
@Composable
internal fun ColumnScope.OrderLineRowContent(
    sales: Boolean,
    line: OLine,
    canAgree: Boolean,
    quoted: QuotedLine?,
    index: Int,
    cheaper: SupplierPrice?,
    shortText: String?,
    lines: SnapshotStateList<OLine>,
    prices: SnapshotStateMap<String, SupplierPrice>,
    orderDate: String,
) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(line.product.name, color = GaldavioColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // A blank HSN code is dropped, so the caption leaves out the "HSN" part.
                    val hsn = line.product.hsnCode.takeIf { it.isNotBlank() }
                    // Joins whichever parts exist with " · ", so a product with no HSN code and no
                    // tracked stock gets an empty caption.
                    Text(listOfNotNull(
                        hsn?.let { "HSN $it" },
                        if (line.product.trackInventory)
                            "${formatQuantity(line.product.currentStock)} ${line.product.uom} in hand" else null,
                    ).joinToString(" · "), color = GaldavioColors.textTertiary, fontSize = 11.sp)
                }
                // Removes by position, so `index` must match where `line` sits in `lines`.
                IconButton(onClick = { lines.removeAt(index) }) {
                    Icon(Icons.Filled.Close, contentDescription = null, tint = GaldavioColors.textTertiary, modifier = Modifier.size(18.dp))
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                NumberField(line.qty, { lines[index] = line.copy(qty = it) }, label = "Quantity", modifier = Modifier.weight(1f))
                // The unit picker only appears when the product defines extra units.
                if (line.product.units.isNotEmpty()) {
                    // The first option has a null value and is labelled with the base UOM.
                    // Choosing it makes `firstOrNull` match nothing, which sets `unit` back to
                    // null. Any unit change also clears `rate`, so an old rate is not carried over
                    // to the new unit.
                    SelectField(
                        "Unit",
                        options = listOf(SelectOption(value = null, label = line.product.uom)) +
                                line.product.units.map {
                                    // The label shows the unit name with its formatted factor in
                                    // brackets.
                                    SelectOption(value = it.id, label = "${it.name} (${formatQuantity(it.factor)})")
                                },
                        selected = line.unit?.id,
                        onSelect = { id ->
                            lines[index] = line.copy(unit = line.product.units.firstOrNull { it.id == id }, rate = "")
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A sales line whose rate cannot be agreed shows the quoted unit price as
                // read-only, or 0 when there is no quote.
                if (sales && !canAgree) {
                    Figure("Rate", inr(quoted?.unitPrice ?: 0.0))
                } else {
                    // When the sales rate is blank, the field shows the quoted price but does not
                    // store it. `line.rate` stays blank until the user types, and typing turns it
                    // into an agreed rate.
                    val rateValue = if (sales) line.rate.ifBlank { quoted?.let { plain(it.unitPrice) } ?: "" }
                    else plain(purchaseRate(prices, line))
                    NumberField(
                        rateValue,
                        { lines[index] = line.copy(rate = it) },
                        label = "Rate (₹${if (sales) "" else ", before GST"})",
                        modifier = Modifier.weight(1f),
                    )
                }
                // Discount is only editable on sales lines where a rate can be agreed.
                if (sales && canAgree) {
                    NumberField(
                        line.disc,
                        { lines[index] = line.copy(disc = it) },
                        label = "Disc %",
                        modifier = Modifier.width(96.dp),
                    )
                }
                if (!sales) {
                    // GST choices depend on the order date and the line's current GST. The chosen
                    // value is written back as a string through `plain`.
                    val gstOptions = gstRatesOn(orderDate, purchaseGst(line))
                    SelectField(
                        "GST",
                        options = gstOptions.map { SelectOption(value = it, label = "${formatQuantity(it)}%") },
                        selected = purchaseGst(line),
                        onSelect = { gst -> lines[index] = line.copy(gst = plain(gst)) },
                        modifier = Modifier.width(110.dp),
                    )
                }
            }
            // Where the rate came from.
            if (sales) {
                // The first matching reason wins: an agreed rate, then the quote's offer text,
                // then a positive quoted discount. Otherwise the result is empty and no caption is
                // shown.
                val source = when {
                    line.rate.isNotBlank() && canAgree -> "agreed rate"
                    !quoted?.offer.isNullOrBlank() -> quoted.offer
                    (quoted?.discount ?: 0.0) > 0 -> "discount ${inr(quoted!!.discount)}"
                    else -> ""
                }
                if (source.isNotBlank()) Text(source, color = GaldavioColors.textSecondary, fontSize = 11.sp)
                if (line.rate.isNotBlank() && canAgree) {
                    TextButton(
                        onClick = { lines[index] = line.copy(rate = "") },
                        contentPadding = PaddingValues(0.dp),
                    ) { Text("Clear agreed rate", color = GaldavioColors.textSecondary, fontSize = 11.sp) }
                }
            }
            // The cheapest supplier rate is multiplied by `line.factor` and rounded with `round2`.
            // A null vendor shows as an empty name.
            if (cheaper != null) {
                Text(
                    "cheapest: ${inr(round2(cheaper.cheapestRate!! * line.factor))} from ${cheaper.cheapestVendor ?: ""}",
                    color = GaldavioColors.textSecondary, fontSize = 11.sp,
                )
            }
            shortText?.let {
                Text(it, color = GaldavioColors.warningAmber, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            // Sales use the quoted total, which is null without a quote and then shows "—".
            // Purchases multiply rate × quantity × (1 + GST/100). For example, a rate of 100,
            // quantity "2" and 18% GST give 236. A quantity that cannot be parsed counts as 0.
            val amount: Double? =
                if (sales) quoted?.total
                else purchaseRate(prices, line) * (line.qty.toDoubleOrNull() ?: 0.0) * (1 + purchaseGst(line) / 100)
            // The GST rate is added to the label only for sales lines that have a quote.
            Figure(
                "Amount" + (if (sales && quoted != null) " (GST ${formatQuantity(quoted.taxRate)}%)" else ""),
                amount?.let { inr(it) } ?: "—",
            )
}
