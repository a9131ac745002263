/*
 * Draws one e-way bill card from a single EWayBillDto, choosing the status pill text, its colour
 * and the action buttons from the bill's status string. The card does not number or cancel bills
 * itself. Instead it writes the bill into numberingState or cancellingState for the caller to
 * handle. Only Share JSON does work directly, by launching viewModel.shareJson on the supplied
 * scope. The three children (header row, summary text, action row) are emitted with no container
 * of their own, so the caller's enclosing layout stacks them.
 */
package com.galdavio.pos.ui.ewaybill

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.EWayBillDto
import com.galdavio.pos.ui.components.StatusPill
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Card body for one e-way bill: title with status pill, details line and actions. */
internal class EWayBillCardContent(
    private val dto: EWayBillDto,
    private val scope: CoroutineScope,
    private val viewModel: EWayBillViewModel,
    private val context: Context,
    private val numberingState: MutableState<EWayBillDto?>,
    private val cancellingState: MutableState<EWayBillDto?>,
) {
    /**
     * As an operator, the instance is called like a function, for example card(panelScope), from
     * the caller's composable content.
     */
    @Composable
    operator fun invoke(
        panelScope: ColumnScope,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                kindLabel(dto.kind) + " " + dto.documentNumber,
                modifier = Modifier
                    .weight(1.0F),
                color = GaldavioColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Status decides the pill. GENERATED shows "EWB " plus ewbNumber in green, and
            // EXPORTED shows "Waiting for number" in amber. Any other value, including an
            // unexpected one, falls through to "Cancelled" in grey.
            StatusPill(
                (if (dto.status == "GENERATED") {
                    "EWB " + dto.ewbNumber
                } else {
                    if (dto.status == "EXPORTED") "Waiting for number" else "Cancelled"
                }),
                if (dto.status == "GENERATED") {
                    GaldavioColors.successGreen
                } else {
                    if (dto.status == "EXPORTED") GaldavioColors.warningAmber else GaldavioColors.textSecondary
                },
            )
        }
        // If value cannot be parsed, it is shown as inr(0.0). A blank vehicleNumber drops the
        // vehicle segment, and a null validUntil drops the validity segment. take(10) keeps at
        // most the first ten characters of validUntil.
        Text(
            inr(dto.value.toDoubleOrNull() ?: 0.0) +
                " \u00b7 " +
                dto.distanceKm +
                " km" +
                (if (dto.vehicleNumber.isBlank()) "" else " \u00b7 " + dto.vehicleNumber) +
                (dto.validUntil?.let {
                    " \u00b7 valid until " + it.take(10)
                } ?: ""),
            color = GaldavioColors.textSecondary,
            fontSize = 12.sp,
        )
        Row(
            Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // EXPORTED bills get Enter number and Share JSON, and GENERATED bills get only Cancel.
            // Any other status leaves this row empty.
            if (dto.status == "EXPORTED") {
                Button(
                    {
                        // Storing the bill here is the only effect of the click. The card never
                        // resets this state, so clearing it is left to whoever reads it.
                        numberingState.value = dto
                    },
                    shape = RoundedCornerShape(10.dp),
                ) {
                    Text("Enter number")
                }
                OutlinedButton(
                    {
                        // Launching on scope lets the click handler return at once, and the share
                        // work then lives as long as scope does.
                        scope.launch {
                            viewModel.shareJson(context, dto)
                        }
                    },
                    shape = RoundedCornerShape(10.dp),
                ) {
                    Text("Share JSON")
                }
            }
            if (dto.status == "GENERATED") {
                TextButton(
                    {
                        // Like Enter number, this only hands the bill over through shared state,
                        // with no confirmation or call made here.
                        cancellingState.value = dto
                    },
                ) {
                    Text("Cancel")
                }
            }
        }
    }
}
