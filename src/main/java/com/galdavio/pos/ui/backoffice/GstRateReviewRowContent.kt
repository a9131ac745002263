/*
 * Renders one GST rate review row from a GstReviewRowDto, as either a single horizontal row or a
 * stacked column depending on the wide flag. The caller supplies the rate picker and apply button
 * as composable slots, so this class only sizes and places them: weighted in the wide row, full
 * width in the narrow column. A missing name falls back to an empty string, and a missing rate or
 * price falls back to 0.0, so the row still renders.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.GstReviewRowDto
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

/** Single review row (wide grid or stacked narrow layout). */
private class GstRateReviewRowContent(
    private val wide: Boolean,
    private val dto: GstReviewRowDto,
    private val cess: Boolean,
    private val picker: @Composable (Modifier) -> Unit,
    private val applyBtn: @Composable (Modifier) -> Unit,
) {
    /**
     * Holds no state of its own; every value comes from constructor parameters, so the same
     * arguments always draw the same row.
     */
    @Composable
    operator fun invoke() {
        if (wide) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Weights 3, 1.2, 1.6 and 1.8 split the width left after the unweighted apply
                // button, so the name column gets 3/7.6, about 39% of it.
                Column(
                    Modifier.weight(3f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        dto.name ?: "",
                        color = GaldavioColors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    val hsn = dto.hsnCode
                    // The HSN line is left out for null, empty or whitespace-only codes.
                    if (!hsn.isNullOrBlank()) {
                        Text("HSN ${dto.hsnCode}", color = GaldavioColors.textSecondary, fontSize = 12.sp)
                    }
                }
                // The cess flag only appends text; it does not change the rate shown.
                Text(
                    rateText(dto.taxRate ?: 0.0) + "%" + (if (cess) " + cess" else ""),
                    Modifier.weight(1.2f),
                    fontSize = 14.sp,
                )
                picker(Modifier.weight(1.6f))
                // Only an explicit true adds the tax-inclusive suffix; null and false both show
                // the bare amount.
                Text(
                    formatIndianCurrencyDecimal(dto.sellingPrice ?: 0.0) +
                        (if (dto.isTaxInclusive == true) " with tax" else ""),
                    Modifier.weight(1.8f),
                    fontSize = 13.sp,
                )
                // Gets a plain Modifier, so the button keeps its own width and the weighted
                // children share the rest.
                applyBtn(Modifier)
            }
        } else {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    dto.name ?: "",
                    color = GaldavioColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Builds one summary line shaped like "Now <rate>% + cess · HSN <code> · <price>
                // with tax". The HSN segment and its separator are skipped when the code is null
                // or blank.
                val priceLine = buildString {
                    append("Now ")
                    append(rateText(dto.taxRate ?: 0.0))
                    append("%")
                    if (cess) append(" + cess")
                    dto.hsnCode?.takeIf { it.isNotBlank() }?.let {
                        append(" · HSN ")
                        append(it)
                    }
                    append(" · ")
                    append(formatIndianCurrencyDecimal(dto.sellingPrice ?: 0.0))
                    if (dto.isTaxInclusive == true) append(" with tax")
                }
                Text(priceLine, color = GaldavioColors.textSecondary, fontSize = 12.sp)
                // The picker and button stretch to full width here because there is no row to
                // share.
                picker(Modifier.fillMaxWidth())
                applyBtn(Modifier.fillMaxWidth())
            }
        }
    }
}
