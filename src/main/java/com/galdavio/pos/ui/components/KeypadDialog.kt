/*
 * Renders a Compose modal keypad for changing one cart line's quantity, rate or discount.
 * ModalKeypadDialog holds no state of its own. The active mode and the typed string come in as
 * parameters, and every tab, key, preset chip and action button only calls back, so nothing on
 * screen changes until the caller recomposes with new values. From the line and the typed string
 * it works out a preview line total, the stored value of the field being edited, and whether to
 * warn about stock. ModeTab, KeyButton and QuickStepperChip draw the mode tabs, the keypad keys
 * and the preset chips.
 */
package com.galdavio.pos.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.local.entities.CartItemEntity
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

import java.util.Locale

/**
 * Formats the currency figures in the subtitle, the Rate and Discount tabs and the preview line.
 * The "Now" header formats with plain %.2f instead.
 */
private fun money(v: Double): String = formatIndianCurrencyDecimal(v)

/**
 * Modal keypad for editing one cart line: quantity, rate or discount.
 *
 * Shows nothing when [item] is null.
 */
@Composable
fun ModalKeypadDialog(
    item: CartItemEntity?,
    activeMode: KeypadMode,
    currentInputValue: String,
    onModeSelected: (KeypadMode) -> Unit,
    onDigitClicked: (String) -> Unit,
    onBackspaceClicked: () -> Unit,
    onClearClicked: () -> Unit,
    onEnterClicked: () -> Unit,
    onQuickAdjustQty: (Double) -> Unit,
    onQuickAdjustPrice: (Double) -> Unit = {},
    onSetDiscountPercent: (Double) -> Unit = {},
    onSetDiscountAmount: (Double) -> Unit = {},
    onDeleteItem: () -> Unit,
    onDismiss: () -> Unit,
    onChooseBatch: (() -> Unit)? = null,
    /** Label of the line's unit, shown on the unit chip together with [onChooseUnit]. */
    unitLabel: String? = null,
    onChooseUnit: (() -> Unit)? = null,
    /** Stock on hand for the product; a warning shows when it is 0 or less,
     *  or when this line already takes all of it. */
    stockLeft: Double? = null,
    /** Action offered on the stock warning. */
    onAddStock: (() -> Unit)? = null,
) {
    // The early return comes before any composable call, so a null line leaves nothing on screen.
    // After it, item is smart-cast to non-null, which is why later code can use item and rates
    // interchangeably.
    val rates = item ?: return // nothing to edit without a line
    // ifBlank falls back to uom when unitName is empty or only whitespace.
    val unit = rates.unitName.ifBlank { rates.uom }
    // Pre-discount amount, used by both discount previews and by the percent shown in "Now".
    // Example: quantity 3 at 40 gives 120.
    val gross = rates.quantity * rates.unitPrice
    // Line total that ENTER would give for the typed value; null while the
    // input doesn't parse as a number.
    val preview = currentInputValue.toDoubleOrNull()?.let { v ->
        when (activeMode) {
            // Keeps the stored discount amount but caps it at the new gross, so the preview never
            // goes below zero. Example: rate 40, typed 2, discount 100 gives 80 − 80 = 0.
            KeypadMode.QTY -> (rates.unitPrice * v) -
                rates.discountAmount.coerceAtMost(rates.unitPrice * v)
            // Same rule with the typed value as the rate. Example: quantity 3, typed 25, discount
            // 10 gives 75 − 10 = 65.
            KeypadMode.PRICE -> (v * rates.quantity) -
                rates.discountAmount.coerceAtMost(v * rates.quantity)
            // The percent is clamped to 0..100. With gross 120, typing 10 gives 120 − 12 = 108,
            // and typing 150 counts as 100, giving 0.
            KeypadMode.DISC_PERCENT -> gross - (v.coerceIn(0.0, 100.0) * gross / 100.0)
            // The typed amount is clamped to 0..gross. With gross 120, typing 200 gives 0.
            KeypadMode.DISC_AMOUNT -> gross - v.coerceIn(0.0, gross)
        }
    }
    /** Current value of the edited field, for the editing-field header. */
    val current = when (activeMode) {
        // Shows the stored values, not the typed ones, so the header can set the old figure beside
        // the new input.
        KeypadMode.QTY -> formatQuantity(rates.quantity)
        // Locale.US keeps "." as the decimal separator on any device locale, matching the keypad's
        // "." key.
        KeypadMode.PRICE -> String.format(Locale.US, "%.2f", rates.unitPrice)
        KeypadMode.DISC_PERCENT ->
            if (gross > 0) formatQuantity(Math.round(rates.discountAmount / gross * 1000) / 10.0) else "0"
        KeypadMode.DISC_AMOUNT -> String.format(Locale.US, "%.2f", rates.discountAmount)
    }
    // True in either discount mode. It drives the Discount tab's selected look, its click guard
    // and the %/₹ toggle.
    val discounting = activeMode == KeypadMode.DISC_PERCENT ||
        activeMode == KeypadMode.DISC_AMOUNT

    // The subtitle always reads quantity, unit, rate and the total from calculateLineTotal. The "
    // − amount" part appears only for a positive discount. Example: "3 kg × 40 − 10 = total".
    GaldavioDialog(
        title = item.productName,
        onDismiss = onDismiss,
        // The line's math as the subtitle.
        subtitle = "${formatQuantity(rates.quantity)} $unit × ${money(rates.unitPrice)}" +
            (if (rates.discountAmount > 0) " − ${money(rates.discountAmount)}" else "") +
            " = ${money(rates.calculateLineTotal())}",
        width = 420.dp,
        closeAffordance = true,
        actions = {
            // Remove line | Clear input | Enter.
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Remove = icon-only button.
                OutlinedIconButton(
                    onClick = onDeleteItem,
                    modifier = Modifier.size(48.dp).semantics {
                        // The remove button shows only a glyph, so this description is what
                        // accessibility services read out.
                        contentDescription = "Remove from bill"
                    },
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, GaldavioColors.dangerRed.copy(alpha = 0.5f)),
                ) { Text("⊖", fontSize = 16.sp) }
                // Clear = cancel what is typed; off while nothing is typed.
                TextButton(onClick = onClearClicked, enabled = currentInputValue.isNotEmpty()) {
                    // The long press on ⌫ also calls onClearClicked. That path has no enabled
                    // check, so it fires even when nothing is typed.
                    Text("C", fontSize = 14.sp)
                }
                // Enter takes the remaining width.
                Button(
                    onClick = onEnterClicked,
                    Modifier.weight(1f).height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = GaldavioColors.primaryBlue),
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        // The typed value under ENTER appears only when something is typed. It
                        // lets the user confirm what ENTER will submit.
                        Text("ENTER", fontSize = 13.sp, maxLines = 1)
                        if (currentInputValue.isNotEmpty()) {
                            Text(
                                currentInputValue,
                                fontSize = 10.sp,
                                maxLines = 1,
                                color = GaldavioColors.surface.copy(alpha = 0.85f),
                            )
                        }
                    }
                }
            }
        },
    ) {
        // The body runs top to bottom: mode tabs, editing field, an optional stock warning,
        // presets for the mode, the key grid, then optional unit and batch chips.
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tab shows the line's stored figure, not the typed input. Clicking a tab
                // only reports the new mode through onModeSelected.
                ModeTab(
                    title = "Quantity",
                    value = formatQuantity(rates.quantity) + " " + unit,
                    selected = activeMode == KeypadMode.QTY,
                    modifier = Modifier.weight(1f),
                    onClick = { onModeSelected(KeypadMode.QTY) },
                )
                ModeTab(
                    title = "Rate",
                    value = money(rates.unitPrice),
                    selected = activeMode == KeypadMode.PRICE,
                    modifier = Modifier.weight(1f),
                    onClick = { onModeSelected(KeypadMode.PRICE) },
                )
                // One tab for both discount forms; it opens on the % form and
                // does nothing while a discount form is already active.
                ModeTab(
                    title = "Discount",
                    value = if (rates.discountAmount > 0.0) money(rates.discountAmount) else "None",
                    selected = discounting,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        if (!discounting) {
                            // The Discount tab always enters the percent form. The amount form is
                            // reached only through the ₹ toggle in the editing-field header.
                            onModeSelected(KeypadMode.DISC_PERCENT)
                        }
                    },
                )
            }
            // Editing field: header naming the edited value, then the typed value.
            Surface(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = GaldavioColors.surfaceVariant,
            ) {
                Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // The two discount modes share one label, and the %/₹ toggle beside it
                        // shows which form is active.
                        Text(
                            text = when (activeMode) {
                                KeypadMode.QTY -> "Qty · $unit"
                                KeypadMode.PRICE -> "Editing Rate $unit"
                                KeypadMode.DISC_PERCENT -> "Editing Discount"
                                KeypadMode.DISC_AMOUNT -> "Editing Discount"
                            },
                            color = GaldavioColors.textSecondary,
                            fontSize = 12.sp,
                            maxLines = 1,
                        )
                        // The button for the active form is disabled, so each enabled toggle
                        // button switches to the other form.
                        if (discounting) {
                            // Switch between typing the discount as % or as an amount.
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                TextButton(
                                    onClick = { onModeSelected(KeypadMode.DISC_PERCENT) },
                                    enabled = activeMode != KeypadMode.DISC_PERCENT,
                                ) { Text("%", fontSize = 12.sp) }
                                TextButton(
                                    onClick = { onModeSelected(KeypadMode.DISC_AMOUNT) },
                                    enabled = activeMode != KeypadMode.DISC_AMOUNT,
                                ) { Text("₹", fontSize = 12.sp) }
                            }
                        }
                        // "Now" shows the stored value from current in the same form as the active
                        // mode.
                        Text(
                            text = "Now $current",
                            color = GaldavioColors.textSecondary,
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                    }
                    // "0" stands in only on screen while the input is blank; currentInputValue
                    // itself stays unchanged.
                    Text(
                        text = currentInputValue.ifBlank { "0" },
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.End,
                        maxLines = 1,
                        color = GaldavioColors.textPrimary,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp)
                            .heightIn(min = 40.dp),
                    )
                    // The preview line is hidden whenever the input is empty or does not parse,
                    // such as "." alone.
                    if (preview != null) {
                        Text(
                            text = "Line total ${money(preview)}",
                            color = GaldavioColors.textSecondary,
                            fontSize = 11.sp,
                            textAlign = TextAlign.End,
                            maxLines = 1,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
            // Stock warning: out of stock, or this line already takes all of it.
            if (stockLeft != null && (stockLeft <= 0.0 || rates.baseQuantity >= stockLeft)) {
                // The warning compares the line's baseQuantity with stockLeft and names rates.uom,
                // not the line's chosen unit. stockLeft ≤ 0 is checked first and gets the
                // out-of-stock text. Otherwise, for example stockLeft 5 and baseQuantity 5, it
                // reads "All 5 … in stock are on this bill".
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        if (stockLeft <= 0.0) {
                            "Out of stock by the books"
                        } else {
                            "All ${formatQuantity(stockLeft)} ${rates.uom} in stock are on this bill"
                        },
                        Modifier.weight(1f),
                        color = GaldavioColors.warningAmber,
                        fontSize = 12.sp,
                    )
                    // The "Add stock" action shows only when the caller supplies onAddStock.
                    // Without it the warning is text alone.
                    if (onAddStock != null) {
                        TextButton(
                            onClick = onAddStock,
                            contentPadding = PaddingValues(horizontal = 8.dp),
                        ) { Text("Add stock", fontSize = 12.sp) }
                    }
                }
            }
            // Quick presets for the active mode.
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The Quantity and Rate chips pass signed steps, including negatives. The discount
                // chips pass the preset figure itself. Each set of three chips shares the row
                // width equally through weight(1f).
                when (activeMode) {
                    KeypadMode.QTY -> {
                        QuickStepperChip("−1", { onQuickAdjustQty(-1.0) }, Modifier.weight(1f))
                        QuickStepperChip("+1", { onQuickAdjustQty(1.0) }, Modifier.weight(1f))
                        QuickStepperChip("+5", { onQuickAdjustQty(5.0) }, Modifier.weight(1f))
                    }
                    KeypadMode.PRICE -> {
                        // Each Rate chip calls onQuickAdjustPrice, whose default does nothing, so
                        // these chips have no effect unless the caller passes a handler. The same
                        // holds for both discount preset rows.
                        QuickStepperChip("−10", { onQuickAdjustPrice(-10.0) }, Modifier.weight(1f))
                        QuickStepperChip("+10", { onQuickAdjustPrice(10.0) }, Modifier.weight(1f))
                        QuickStepperChip("+50", { onQuickAdjustPrice(50.0) }, Modifier.weight(1f))
                    }
                    // toInt() only drops the ".0" for the label, so 5.0 shows as "5%". The full
                    // Double is still passed on.
                    KeypadMode.DISC_PERCENT -> listOf(5.0, 10.0, 15.0).forEach { p ->
                        QuickStepperChip("${p.toInt()}%", { onSetDiscountPercent(p) }, Modifier.weight(1f))
                    }
                    KeypadMode.DISC_AMOUNT -> listOf(10.0, 20.0, 50.0).forEach { a ->
                        QuickStepperChip("₹${a.toInt()}", { onSetDiscountAmount(a) }, Modifier.weight(1f))
                    }
                }
            }
            // Key grid.
            val keys = listOf(
                listOf("1", "2", "3"),
                listOf("4", "5", "6"),
                listOf("7", "8", "9"),
                listOf(".", "0", "⌫"),
            )
            // Every key except ⌫, "." included, reaches onDigitClicked as its label string. This
            // composable does no filtering of the input itself.
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                keys.forEach { rowKeys ->
                    Row(
                        Modifier.fillMaxWidth(),
                        Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // ⌫ is the only key with a long press and a spoken description. The other
                        // keys are read out by their visible digit.
                        rowKeys.forEach { k ->
                            if (k == "⌫") {
                                // Short tap = backspace; long press = clear all.
                                KeyButton(
                                    Modifier.weight(1f),
                                    onClick = onBackspaceClicked,
                                    onLongClick = onClearClicked,
                                    description = "Delete",
                                ) { Text("⌫", fontSize = 18.sp) }
                            } else {
                                // k is captured per key, so each button reports its own label.
                                KeyButton(
                                    Modifier.weight(1f),
                                    onClick = { onDigitClicked(k) },
                                ) { Text(k) }
                            }
                        }
                    }
                }
            }
            // Unit and batch chips, each shown only when its callback is given
            // (the batch chip also needs a product id).
            if ((unitLabel != null && onChooseUnit != null) ||
                onChooseBatch != null && item.productId != null
            ) {
                // This row is composed only when at least one of the two chips below qualifies, so
                // it never leaves an empty row.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Both the label and the callback are needed. A label with no handler shows no
                    // chip.
                    if (unitLabel != null && onChooseUnit != null) {
                        OutlinedButton(
                            onClick = onChooseUnit,
                            modifier = Modifier.height(36.dp),
                            contentPadding = PaddingValues(horizontal = 12.dp),
                        ) { Text(unitLabel, fontSize = 12.sp, maxLines = 1) }
                    }
                    if (onChooseBatch != null && item.productId != null) {
                        OutlinedButton(
                            onClick = onChooseBatch,
                            modifier = Modifier.height(36.dp),
                            contentPadding = PaddingValues(horizontal = 12.dp),
                        ) {
                            // take(5) cuts the batch label to at most five characters. Shorter
                            // labels are shown whole.
                            val shortBatch = item.batchLabel.take(5)
                            // The chip reads "No batch" whenever batchId is null, whatever
                            // batchLabel holds.
                            Text(
                                if (item.batchId != null) {
                                    shortBatch
                                } else {
                                    "No batch"
                                },
                                fontSize = 12.sp,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** One mode tab — title = which field (quantity/rate/discount),
 *  value = the line's current figure in display form.
 *  Selected = filled primary + light text. */
@Composable
private fun ModeTab(
    title: String,
    value: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Minimum height, not a fixed one.
    Surface(
        onClick = onClick,
        modifier = modifier.heightIn(min = 52.dp),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) GaldavioColors.primaryBlue else GaldavioColors.surface,
        border = if (selected) null else BorderStroke(1.dp, GaldavioColors.border),
    ) {
        // The title has no line limit and can wrap. The tab's minimum height lets it grow instead
        // of clipping, while the value stays on one line.
        Column(
            Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                title,
                fontSize = 12.sp,
                color = if (selected) GaldavioColors.surface.copy(alpha = 0.85f) else GaldavioColors.textSecondary,
            )
            // In a selected tab the value uses the surface colour on the primary fill, and the
            // title is the same colour at 85% alpha.
            Text(
                value,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = if (selected) GaldavioColors.surface else GaldavioColors.textPrimary,
                maxLines = 1,
            )
        }
    }
}

/** Keypad key — fixed 46dp height, flexible width. Combined-clickable so the
 * ⌫ key can carry a long-press (clear-all). */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun KeyButton(
    modifier: Modifier,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    /** Spoken name for keys without a readable label (⌫). */
    description: String? = null,
    content: @Composable () -> Unit,
) {
    // then() with a bare Modifier adds nothing, so semantics are set only for keys that pass a
    // description.
    Surface(
        modifier = modifier
            .height(46.dp)
            .then(
                if (description != null) {
                    // Sets the description that accessibility services read for a key whose glyph
                    // is not readable as text.
                    Modifier.semantics { contentDescription = description }
                } else {
                    Modifier
                },
            ),
        shape = RoundedCornerShape(12.dp),
        color = GaldavioColors.surface,
        border = BorderStroke(1.dp, GaldavioColors.border),
    ) {
        // The click handling sits on a Box that fills the Surface, so a press anywhere on the 46dp
        // key triggers it. The Surface itself is not clickable here.
        Box(
            Modifier
                .fillMaxSize()
                .combinedClickable(onLongClick = onLongClick, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The caller's content is centred in the key by the Box's contentAlignment.
            content()
        }
    }
}

/** Quick-adjust stepper chip. */
@Composable
fun QuickStepperChip(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Minimum height, not a fixed one.
    Surface(
        onClick = onClick,
        modifier = modifier.heightIn(min = 40.dp),
        shape = RoundedCornerShape(10.dp),
        color = GaldavioColors.surfaceVariant,
    ) {
        Box(contentAlignment = Alignment.Center) {
            // Every chip uses the same text style, so only the label and the handler tell one chip
            // from another.
            Text(label, fontSize = 14.sp, fontWeight = FontWeight.Medium, color = GaldavioColors.textPrimary)
        }
    }
}
