/*
 * Builds one lazy list item: a heading, then for each advance a detail row and a Use button, with
 * a divider after the whole group. The row shows the advance's kind, optional number, optional
 * date and remaining amount. The busy flag disables every Use button at once. A click hands the
 * chosen advance to onUse, and the caller supplies the date formatting through short.
 */
package com.galdavio.pos.ui.khata

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.AdvanceDto
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import kotlin.reflect.KFunction1

// Lazy list item listing the advances that have not been used yet, each with a button to apply it.
internal fun khataBillwiseTabItem(
    advances: List<AdvanceDto>,
    busy: Boolean,
    onUse: (AdvanceDto) -> Unit,
    short: KFunction1<String, String>,
): @Composable LazyItemScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "Advances not yet used",
            color = GaldavioColors.TextPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // With an empty list, only the heading and the divider appear.
        advances.forEach { advance ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 gives this column all the width the amount does not need, so the amount
                // sits at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    // Any source type other than exactly "PAYMENT" is shown as "Received".
                    val kind = if (advance.sourceType == "PAYMENT") "Paid" else "Received"
                    // A null or blank number adds nothing, while number "A12" yields the label
                    // "Paid A12".
                    val number = advance.number?.takeIf { it.isNotBlank() }?.let { " $it" } ?: ""
                    Text(
                        kind + number,
                        color = GaldavioColors.TextPrimary,
                        fontSize = 14.sp,
                    )
                    // The date line is left out when the date is null.
                    advance.date?.let {
                        Text(
                            short(it),
                            color = GaldavioColors.TextSecondary,
                            fontSize = 12.sp,
                        )
                    }
                }
                // The remaining amount arrives as a string, and a null or unparsable value is
                // shown as 0.0.
                Text(
                    formatIndianCurrencyDecimal(advance.left?.toDoubleOrNull() ?: 0.0),
                    color = GaldavioColors.TextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // The button is a sibling of the Row inside the Column, so it appears below each
            // advance's row rather than beside it.
            OutlinedButton(
                onClick = { onUse(advance) },
                modifier = Modifier.height(48.dp),
                enabled = !busy,
                shape = RoundedCornerShape(10.dp),
            ) {
                Text("Use")
            }
        }
    }
    HorizontalDivider(color = GaldavioColors.Border)
}
