/*
 * Draws the billing cart screen in Compose. CartTable shows either an empty-sale placeholder or a
 * lazy list of lines, and delegates each line to CartItemRow. CartItemRow builds a one-line detail
 * subtitle and hands it to the shared LineItemRow. CartFooter shows the amounts it is given, a
 * collapsible subtotal and GST breakdown, an optional warning, the pay button and optional
 * quick-mode buttons. None of these functions changes cart data: clicks, deletes, quantity steps
 * and checkout all go out through callbacks, and the only state kept here is the footer's expand
 * flag.
 */
package com.galdavio.pos.ui.billing

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.local.entities.CartItemEntity
import com.galdavio.pos.ui.components.LineItemRow
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import java.util.Locale

/**
 * Selection is by list position: onItemClick receives the row index, while onDeleteItem receives
 * the entity itself. When onStep is null, no row gets increment or decrement callbacks.
 */
@Composable
fun CartTable(
    items: List<CartItemEntity>,
    totalItemCount: Double,
    selectedIndex: Int,
    onItemClick: (Int) -> Unit,
    onDeleteItem: (CartItemEntity) -> Unit,
    compact: Boolean = false,
    onStep: ((CartItemEntity, Double) -> Unit)? = null
) {
    Column(
        modifier = if (compact) Modifier.fillMaxWidth() else Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title bar and the column labels appear only in non-compact mode, so a compact cart
        // starts directly with its rows or the placeholder.
        if (!compact) {
            // Header — title and item count pill
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Current sale",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        color = GaldavioColors.textPrimary
                    )
                    Surface(
                        shape = CircleShape,
                        color = GaldavioColors.surfaceVariant
                    ) {
                        Text(
                            text = if (items.size == 1) "1 item" else "${items.size} items",
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                            fontSize = 10.sp,
                            color = GaldavioColors.textSecondary,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

            }

            // Column header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GaldavioColors.surfaceVariant)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Item is the only weighted label, so it takes whatever width is left after the
                // fixed columns. Qty, Price, Total and the icon spacer add up to 48 + 55 + 60 + 26
                // = 189dp.
                Text("Item", modifier = Modifier.weight(1.6f), fontSize = 10.sp, fontWeight = FontWeight.Medium, color = GaldavioColors.textTertiary)
                Text("Qty", modifier = Modifier.width(48.dp), fontSize = 10.sp, fontWeight = FontWeight.Medium, color = GaldavioColors.textTertiary)
                Text("Price", modifier = Modifier.width(55.dp), fontSize = 10.sp, fontWeight = FontWeight.Medium, color = GaldavioColors.textTertiary)
                Text("Total", modifier = Modifier.width(60.dp), fontSize = 10.sp, fontWeight = FontWeight.Medium, color = GaldavioColors.textTertiary)
                Spacer(modifier = Modifier.width(26.dp)) // space for icon column
            }
        }

        // Items list or Empty Placeholder
        if (items.isEmpty()) {
            // The placeholder uses fillMaxSize in both modes, so in compact mode its height comes
            // from whatever the parent allows.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Icon(
                        Icons.Default.ShoppingCart,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        tint = GaldavioColors.textTertiary
                    )
                    Text(
                        "No items in sale",
                        fontSize = 13.sp,
                        color = GaldavioColors.textSecondary,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        "Tap items on the left to add",
                        fontSize = 11.sp,
                        color = GaldavioColors.textTertiary
                    )
                }
            }
        } else {
            LazyColumn(
                modifier = if (compact) Modifier.fillMaxWidth() else Modifier.fillMaxSize()
            ) {
                // Keying by item.id keeps each row's composition tied to its entity as lines are
                // added or removed, so ids must be unique within the list. isSelected compares
                // positions, though, so if a line above the selected one is removed, the highlight
                // moves to whichever item now sits at that index.
                itemsIndexed(items, key = { _, item -> item.id }) { index, item ->
                    CartItemRow(
                        index = index,
                        item = item,
                        isSelected = selectedIndex == index,
                        onClick = { onItemClick(index) },
                        onDelete = { onDeleteItem(item) },
                        onStep = onStep?.let { step -> { delta -> step(item, delta) } }
                    )
                }
            }
        }
    }
}

/**
 * Every amount arrives already computed, and this function only formats it. isCheckingOut disables
 * the pay and quick-mode buttons, and hasItems gates both the pay button and whether the
 * quick-mode row appears.
 */
@Composable
fun CartFooter(
    subtotal: Double,
    totalGst: Double,
    grandTotal: Double,
    isGst: Boolean,
    isCheckingOut: Boolean,
    hasItems: Boolean,
    isEstimate: Boolean = false,
    gstLabel: String = "GST (included)",
    hsnWarning: String? = null,
    quickModes: List<Pair<String, String>> = emptyList(),
    onQuickMode: (String) -> Unit = {},
    onPayClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = GaldavioColors.surface,
            border = BorderStroke(1.dp, GaldavioColors.border)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Total is always the headline; Subtotal and GST are one tappable
                // line, tucked away by default.
                var showDetail by remember { mutableStateOf(false) }

                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Total", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = GaldavioColors.textPrimary)
                    // The headline total and the pay button both use formatIndianCurrencyDecimal.
                    // The breakdown rows below use a plain two-decimal format instead.
                    Text(
                        formatIndianCurrencyDecimal(grandTotal),
                        fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = GaldavioColors.textPrimary
                    )
                }

                // Subtotal (+ GST when applicable) — tappable toggle.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable(
                            onClickLabel = if (showDetail) "Hide subtotal and GST" else "Show subtotal and GST"
                        ) { showDetail = !showDetail }
                        .heightIn(min = 32.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The label mentions GST only when isGst is true, which matches the GST row
                    // below that is also shown only in that case.
                    Text(
                        text = if (isGst) "Subtotal and GST" else "Subtotal",
                        fontSize = 12.sp,
                        color = GaldavioColors.textSecondary
                    )
                    Icon(
                        imageVector = if (showDetail) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = GaldavioColors.textSecondary
                    )
                }
                // The breakdown rows exist only while expanded. showDetail is held with remember,
                // so it survives recomposition but goes back to collapsed whenever the footer
                // leaves the composition.
                if (showDetail) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text("Subtotal", fontSize = 12.sp, color = GaldavioColors.textSecondary)
                        // Locale.US forces a period as the decimal separator on any device locale,
                        // and this format adds no digit grouping: 12345.678 becomes "₹12345.68".
                        Text("₹${String.format(Locale.US, "%.2f", subtotal)}", fontSize = 12.sp, color = GaldavioColors.textPrimary, fontWeight = FontWeight.Medium)
                    }
                    if (isGst) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(gstLabel, fontSize = 11.sp, color = GaldavioColors.textSecondary)
                            // The GST amount uses the same fixed two-decimal format as the
                            // subtotal, and the caller's gstLabel appears beside it unchanged.
                            Text("₹${String.format(Locale.US, "%.2f", totalGst)}", fontSize = 11.sp, color = GaldavioColors.primaryBlue, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }

        // The warning text is shown exactly as passed, between the totals card and the pay button,
        // and only when it is non-null.
        if (hsnWarning != null) {
            Text(
                hsnWarning,
                fontSize = 11.sp,
                color = GaldavioColors.warningAmber
            )
        }

        // Solid Pay Button — primary checkout action, 52dp tall, showing the
        // grand total.
        Button(
            onClick = onPayClick,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = hasItems && !isCheckingOut,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = GaldavioColors.primaryBlue,
                disabledContainerColor = GaldavioColors.primaryBlue.copy(alpha = 0.4f)
            )
        ) {
            // The button is disabled for the whole of a checkout, so onPayClick cannot fire again
            // until isCheckingOut turns false. During that time the spinner replaces the label and
            // the amount.
            if (isCheckingOut) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = MaterialTheme.colorScheme.onPrimary)
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only the caption changes with isEstimate. The button still calls the same
                    // onPayClick, so any difference between saving an estimate and charging
                    // depends on the caller.
                    Text(
                        if (isEstimate) "Save estimate" else "Charge",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 1.sp
                    )
                    Text(
                        formatIndianCurrencyDecimal(grandTotal),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }
        }

        // Quick-mode row — empty by default; hidden in estimate mode.
        if (quickModes.isNotEmpty() && hasItems && !isEstimate) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each pair is (mode, label): the label is shown and the mode is passed back to
                // onQuickMode. Every button gets weight 1, so they split the width equally. Labels
                // are kept to one unwrapped line, which means a long label is cut off rather than
                // growing the button.
                quickModes.forEach { (mode, label) ->
                    OutlinedButton(
                        onClick = { onQuickMode(mode) },
                        modifier = Modifier.weight(1f).height(40.dp),
                        enabled = !isCheckingOut,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = GaldavioColors.textPrimary
                        ),
                        contentPadding = PaddingValues(horizontal = 4.dp)
                    ) {
                        Text(label, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                            softWrap = false, maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * The row tap and the quantity tap both call onClick, so both select the row. When onStep is
 * given, the stepper sends fixed steps of -1.0 and +1.0 however fractional the quantity is.
 */
@Composable
fun CartItemRow(
    index: Int,
    item: CartItemEntity,
    isSelected: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onStep: ((Double) -> Unit)? = null
) {
    // Build detail line from modifiers, unit price, offers, discount and batch
    val detailParts = mutableListOf<String>()
    // Only each modifier's option text is shown, joined with commas, and it always goes first in
    // the subtitle.
    if (item.modifiers.isNotEmpty()) {
        detailParts.add(item.modifiers.joinToString(", ") { it.option })
    }
    // The unit price is always present. A non-blank unitName gives a suffix such as " per kg", and
    // otherwise the text ends with " each".
    detailParts.add(
        "${formatIndianCurrencyDecimal(item.unitPrice)}${
            if (item.unitName.isNotBlank()) " per ${item.unitName}" else " each"
        }"
    )
    // Offer lines render after the per-unit price so the per-unit price
    // stays adjacent to the name.
    if (item.offerDiscount > 0) {
        // Only the part of the offer name before " (" is shown.
        val offerLabel = item.offerName.substringBefore(" (")
        // The label keeps only the text before the first " (", so "Buy 2 Get 1 (Weekend)" shows as
        // "Buy 2 Get 1". A name without " (" is kept whole. The escapes are a true minus sign and
        // the rupee sign, and the amount has two decimals: an offerDiscount of 10 shows as "Buy 2
        // Get 1 −₹10.00". A zero or negative offer adds nothing.
        detailParts.add("$offerLabel \u2212\u20B9${String.format(Locale.US, "%.2f", item.offerDiscount)}")
    }
    if (item.discountAmount > 0) {
        // Unlike the offer line, this one uses a plain hyphen and a single decimal place, so a
        // discountAmount of 5 reads "-₹5.0 off". Zero or negative amounts are skipped.
        detailParts.add("-₹${String.format(Locale.US, "%.1f", item.discountAmount)} off")
    }
    // A non-blank batch label is always the last part of the subtitle.
    if (item.batchLabel.isNotBlank()) detailParts.add(item.batchLabel)

    // The parts are joined with " · " in a fixed order: modifiers, unit price, offer, discount,
    // batch. The amount comes from the entity's own calculateLineTotal rather than being computed
    // here. When onStep is null, both step callbacks are null.
    LineItemRow(
        title = item.productName,
        subtitle = detailParts.joinToString(" · "),
        quantity = item.quantity,
        amount = item.calculateLineTotal(),
        onRemove = onDelete,
        uom = item.uom,
        selected = isSelected,
        onRowTap = onClick,
        onQtyTap = onClick,
        onDecrement = onStep?.let { step -> { step(-1.0) } },
        onIncrement = onStep?.let { step -> { step(1.0) } }
    )
}
