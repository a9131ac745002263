/*
 * Renders one conversion record as a padded column. The header shows the number and short date,
 * with the cost on the right when present. Below it come the used items, the made items and any
 * non-blank notes. When canMake is true, an Edit button writes this row's dto into the
 * caller-owned editing state and sets creating to true.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.ConversionDto
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.formatQuantity
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

/**
 * The editing and creating holders are shared with the caller. This row only writes them and never
 * reads them.
 */
@Suppress("LongParameterList")
internal class RepackRowContent(
    private val dto: ConversionDto,
    private val canMake: Boolean,
    private val editing: MutableState<ConversionDto?>,
    private val creating: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The label takes weight 1f, so it fills the spare width and pushes the cost to the
            // right edge. With no cost, it spans the whole row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${dto.number} · ${AccountDates.short(dto.date)}",
                    color = GaldavioColors.textSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f),
                )
                // Cost is nullable, and a null cost draws nothing instead of a zero amount.
                dto.cost?.let { Text(formatIndianCurrencyDecimal(it), color = GaldavioColors.textSecondary, fontSize = 13.sp) }
            }
            // Each item becomes its formatted quantity, its lowercased unit and its name, joined
            // with ", ". For example, uom "KG" and name "Rice" give "… kg Rice", and an empty list
            // leaves only "Used: ".
            Text(
                "Used: " + dto.used.joinToString {
                    "${formatQuantity(it.quantity)} ${it.uom.lowercase()} ${it.name}"
                },
                fontSize = 14.sp,
            )
            // This line uses the same item format as Used, with medium weight to set the output
            // apart.
            Text(
                "Made: " + dto.made.joinToString {
                    "${formatQuantity(it.quantity)} ${it.uom.lowercase()} ${it.name}"
                },
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            // isNotBlank hides notes that are empty or contain only whitespace.
            if (dto.notes.isNotBlank()) {
                Text(dto.notes, color = GaldavioColors.textTertiary, fontSize = 12.sp)
            }
            // When canMake is false, no button is drawn, so this row cannot change the shared
            // state.
            if (canMake) {
                TextButton(
                    onClick = {
                        editing.value = dto
                        creating.value = true
                    },
                    contentPadding = PaddingValues(0.dp),
                ) { Text("Edit") }
            }
        }
    }
}
