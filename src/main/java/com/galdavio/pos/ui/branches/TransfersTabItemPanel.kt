/*
 * Renders one stock transfer inside a column: a header row with the route and a status pill, a
 * detail line, a comma-joined list of items, and a row of action buttons. All displayed text comes
 * from the TransferDto given at construction. Button callbacks are remembered objects built from
 * the transfer and, per button, the receiving callback, the view model or the context, so
 * recompositions reuse them while their keys stay equal. Item text passes through the companion's
 * itemText and itemLabel to transferItemSummary.
 */
package com.galdavio.pos.ui.branches

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.TransferDto
import com.galdavio.pos.data.remote.TransferItemDto
import com.galdavio.pos.data.remote.num
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.StatusPill
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

internal class TransfersTabItemPanel(
  private val t: TransferDto,
  private val vm: BranchesViewModel,
  private val context: Context,
  private val receiving: (TransferDto) -> Unit,
) {
  @Composable
  public fun ColumnScope.Content() {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(
        text = t.fromBranchName + " → " + t.toBranchName,
        modifier = Modifier.weight(1f),
        color = GaldavioColors.textPrimary,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
      )

      // Any status other than IN_TRANSIT or RECEIVED, including an unknown value, is shown as
      // Cancelled in the secondary text colour.
      val status = t.status
      StatusPill(
        label = when {
          status == "IN_TRANSIT" -> "On the way"
          status == "RECEIVED" -> "Received"
          else -> "Cancelled"
        },
        color = when {
          status == "IN_TRANSIT" -> GaldavioColors.warningAmber
          status == "RECEIVED" -> GaldavioColors.successGreen
          else -> GaldavioColors.textSecondary
        },
      )
    }
    // The vehicle segment is added only when the vehicle number is non-blank, so a blank one gives
    // "challan · date · amount at cost" with no trailing separator.
    Text(
      text = t.challanNumber + " · " + AccountDates.short(t.transferDate) + " · " + inr(num(t.value)) + " at cost" + (if (!t.vehicleNumber.isBlank()) " · " + t.vehicleNumber else ""),
      color = GaldavioColors.textSecondary,
      fontSize = 12.sp,
    )
    // The transform lambda is remembered with no keys, so one instance is kept for this call site;
    // it captures nothing from t.
    Text(
      text = t.items.joinToString(separator = ", ", transform = remember { { item: TransferItemDto -> itemText(item) } }),
      color = GaldavioColors.textPrimary,
      fontSize = 13.sp,
    )
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // Receive and cancel are only offered while the goods are still on the way.
      if (t.status == "IN_TRANSIT") {
        Button(
          onClick = remember(t) { ReceiveTransferAction(t, receiving) },
          shape = RoundedCornerShape(10.dp),
        ) {
          Text("Receive")
        }
        OutlinedButton(
          onClick = remember(vm, t) { CancelTransferAction(vm, t) },
          shape = RoundedCornerShape(10.dp),
        ) {
          Text("Cancel")
        }
      }

      // The Challan button sits outside the IN_TRANSIT check, so it shows for every status.
      TextButton(onClick = remember(context, t) { ShareTransferAction(context, t) }) {
        Text("Challan")
      }
    }
  }

  private companion object {
    /**
     * Returns the String label as the CharSequence that joinToString's transform expects.
     */
    private fun itemText(it: TransferItemDto): CharSequence {
      return itemLabel(it)
    }

    @JvmStatic
    private fun itemLabel(item: TransferItemDto): String {
      return transferItemSummary(item)
    }
  }
}
