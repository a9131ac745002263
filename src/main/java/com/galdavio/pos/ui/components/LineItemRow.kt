/*
 * Draws one invoice line as a single horizontal row: a text column, then a quantity control, then
 * the formatted line amount, then a remove button. The row keeps no state of its own. Quantity,
 * amount and selection come from the caller, and every interaction is reported back through
 * callbacks. Which callbacks are non-null decides the layout: both step callbacks give a
 * minus/qty/plus stepper, and anything else gives a quantity pill. Selection tints the background,
 * shows the accent strip, bolds the title and tints the pill.
 */
package com.galdavio.pos.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

/**
 * Invoice line row — title + subtitle on the left, then a stepper
 * (minus / qty / plus), then line total, then a remove icon.
 *
 * Visual contract:
 *  - +/- buttons are sized 40dp.
 *  - Qty cell taps are forwarded to the caller via onQtyTap.
 *  - Line amount is right-aligned, semibold, fixed minWidth so columns
 *    line up vertically across rows.
 */
@Composable
fun LineItemRow(
    title: String,
    subtitle: String?,
    quantity: Double,
    amount: Double,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
    uom: String = "",
    selected: Boolean = false,
    onRowTap: (() -> Unit)? = null,
    onQtyTap: (() -> Unit)? = null,
    onCostTap: (() -> Unit)? = null,
    onDecrement: (() -> Unit)? = null,
    onIncrement: (() -> Unit)? = null,
) {
    // When the row is not selected it stays transparent, so the parent's background shows through.
    val rowBg = if (selected) GaldavioColors.selectedRowBg else Color.Transparent
    // Whole values lose their decimal part, so 3.0 shows as "3" while 2.5 stays "2.5". NaN fails
    // the remainder test and prints through toString.
    val qtyLabel = if (quantity % 1.0 == 0.0) quantity.toInt().toString()
                   else                       quantity.toString()
    // The modifier order is background, then clickable, then padding. That makes the tint and the
    // tap target cover the padded area too. With no onRowTap, the row gets no click handling at
    // all.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(rowBg)
            .then(if (onRowTap != null) Modifier.clickable(onClick = onRowTap) else Modifier)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // ── Selection accent strip — solid bar on the far-left
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(32.dp)
                .background(if (selected) GaldavioColors.selectedRowAccent else Color.Transparent)
        )
        // weight(1f) gives this column only the width left after its fixed-size siblings. Long
        // titles therefore wrap or ellipsize instead of pushing the amount and buttons out of the
        // row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = GaldavioColors.textPrimary,
                fontSize = 13.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The subtitle is skipped when it is null, empty or whitespace. The null check also
            // smart-casts subtitle to String for the Text below.
            if (!subtitle.isNullOrBlank()) {
                // onCostTap is attached only to the subtitle. When the subtitle is hidden, the
                // cost callback cannot be reached from this row.
                Text(
                    text = subtitle,
                    color = GaldavioColors.textTertiary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = if (onCostTap != null) Modifier.clickable(onClick = onCostTap) else Modifier
                )
            }
        }

        // The stepper needs both callbacks. If only one of them is passed, the row falls back to
        // the pill, and neither step action is reachable.
        if (onDecrement != null && onIncrement != null) {
            IconButton(
                onClick = onDecrement,
                modifier = Modifier.size(40.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Remove,
                    contentDescription = "Decrement",
                    tint = GaldavioColors.textPrimary
                )
            }
            // The quantity cell's 40dp minimum height matches the step buttons, so all three sit
            // on one line. The uom text is not shown in stepper mode.
            Box(
                modifier = Modifier
                    .widthIn(min = 28.dp)
                    .heightIn(min = 40.dp)
                    .then(if (onQtyTap != null) Modifier.clickable(onClick = onQtyTap) else Modifier),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = qtyLabel,
                    color = GaldavioColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
            }
            IconButton(
                onClick = onIncrement,
                modifier = Modifier.size(40.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = "Increment",
                    tint = GaldavioColors.textPrimary
                )
            }
        } else {
            // Quantity pill shown when no stepper callbacks are given
            Box(
                modifier = Modifier
                    .heightIn(min = 40.dp)
                    .widthIn(min = 48.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .then(if (onQtyTap != null) Modifier.clickable(onClick = onQtyTap) else Modifier),
                contentAlignment = Alignment.Center
            ) {
                // The tap handler sits on the clipped Box around this Surface. That keeps the
                // click ripple inside the same rounded shape that the Surface paints.
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = if (selected) GaldavioColors.primaryBlue.copy(alpha = 0.12f) else GaldavioColors.surfaceVariant,
                ) {
                    // With quantity 2.0 and uom "kg", the label reads "2 kg". With a blank uom it
                    // reads just "2".
                    val label = if (uom.isBlank()) qtyLabel else "$qtyLabel $uom"
                    Text(
                        text = label,
                        color = GaldavioColors.textPrimary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp)
                    )
                }
            }
        }

        // A 76dp minimum width with end alignment keeps amounts right-aligned in a shared column
        // across rows. Wider values simply grow the cell.
        Text(
            text = formatIndianCurrencyDecimal(amount),
            color = GaldavioColors.textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            modifier = Modifier.widthIn(min = 76.dp)
        )
        // Unlike the other actions, remove is always shown, because onRemove is a required
        // parameter.
        IconButton(onClick = onRemove, modifier = Modifier.size(40.dp)) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Remove",
                tint = GaldavioColors.dangerRed
            )
        }
    }
}
