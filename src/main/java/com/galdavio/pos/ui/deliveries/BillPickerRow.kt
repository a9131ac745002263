/*
 * Renders one bill in the trip bill picker as a row: checkbox, party and invoice details, amount
 * with due status, and a trailing position. `at` is the bill's index in the selection list,
 * negative when not picked, and it drives both the checkbox and the trailing number.
 */
package com.galdavio.pos.ui.deliveries

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.TripCandidateDto
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

internal class BillPickerRow(
    private val at: Int,
    private val dto: TripCandidateDto,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checkbox only shows state; with a null handler, taps must be handled outside
            // this row.
            Checkbox(checked = at >= 0, onCheckedChange = null)
            // Weight 1 lets the details take the spare width, pushing the amount column to the
            // end.
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                Text(
                    dto.party,
                    color = GaldavioColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                // The area part is added only when non-blank, so a blank area leaves no dangling
                // separator.
                Text(
                    "${dto.number} · ${AccountDates.short(dto.date)}" +
                        (if (dto.area.isNotBlank()) " · ${dto.area}" else ""),
                    color = GaldavioColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    rs(dto.amount),
                    fontSize = 13.sp,
                )
                // A due of zero or less reads as paid.
                Text(
                    if (dto.due > 0) "due ${rs(dto.due)}" else "paid",
                    color = GaldavioColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
            if (at >= 0) { // order number in the trip (selection order)
                // Shown 1-based: at 0 displays 1.
                Text(
                    "${at + 1}",
                    modifier = Modifier.padding(start = 10.dp),
                    color = GaldavioColors.primaryBlue,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
