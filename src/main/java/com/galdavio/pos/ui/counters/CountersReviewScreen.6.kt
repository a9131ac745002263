package com.galdavio.pos.ui.counters

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.ReviewShiftDto
import com.galdavio.pos.data.remote.ZReportResponse
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.shift.ChargeToCashierRow
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatServerTime
import kotlinx.coroutines.launch

// Dialog that closes a shift: the counted cash, an optional note and, for
// shifts not run by the owner, whether a shortfall is charged to the cashier.
@Composable
private fun CloseShiftDialog(
  shift: ReviewShiftDto,
  errorText: String,
  onDismiss: () -> Unit,
  onSubmit: suspend (
    countedCash: Double,
    note: String?,
    chargeToCashier: Boolean,
  ) -> ZReportResponse,
  onClosed: (ZReportResponse) -> Unit,
) {
  var counted by remember { mutableStateOf("") }
  var note by remember { mutableStateOf("") }
  var busy by remember { mutableStateOf(false) }
  var charge by remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  // Null for empty or malformed input.
  val parsed = counted.trim().toDoubleOrNull()
  // A blank cashier becomes "Cashier", and a blank time is dropped along with its separator.
  val subtitle =
    listOf(shift.cashier.ifBlank { "Cashier" }, formatServerTime(shift.startTime, "d MMM, h:mm a"))
      .filter { it.isNotBlank() }
      .joinToString(" · ")

  GaldavioDialog(
    title = "Close this shift",
    onDismiss = { if (!busy) onDismiss() },
    subtitle = subtitle,
    canDismiss = !busy,
    scrollable = true,
  ) {
    Text(
      "Count the cash in the drawer and enter what is there. The expected amount is shown after.",
      color = GaldavioColors.textSecondary,
      fontSize = 13.sp,
    )
    OutlinedTextField(
      value = counted,
      onValueChange = { counted = it.filter { c -> c.isDigit() || c == '.' } },
      label = { Text("Cash counted") },
      placeholder = { Text("0.00") },
      singleLine = true,
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(10.dp),
    )
    // A null cashierIsOwner counts as not the owner, so the charge option is shown. For the owner,
    // charge stays false.
    if (shift.cashierIsOwner == true) {
      Text(
        "Your own shift — the shop bears it.",
        color = GaldavioColors.textSecondary,
        fontSize = 13.sp,
      )
    } else {
      ChargeToCashierRow(
        label =
          "If the cash is short, charge it to ${shift.cashier.ifBlank { "the cashier" }} — recovered from their pay",
        checked = charge,
        onCheckedChange = { charge = it },
      )
    }
    OutlinedTextField(
      value = note,
      onValueChange = { note = it },
      label = { Text("Note (optional)") },
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(10.dp),
    )
    ErrorLine(errorText)
    GaldavioDialogActions(
      onDismiss = { if (!busy) onDismiss() },
      confirmLabel = if (busy) "Closing…" else "Close shift and print",
      onConfirm = {
        scope.launch {
          // While busy, the dialog cannot be dismissed and confirm is disabled, which blocks a
          // second submit.
          busy = true
          try {
            // The non-null assertion relies on confirm being enabled only while parsed is
            // non-null. A blank note is sent as null.
            val result = onSubmit(parsed!!, note.ifBlank { null }, charge)
            busy = false
            onClosed(result)
          } catch (e: Exception) {
            // Clears busy on failure so the cashier can retry, then rethrows the error.
            busy = false
            throw e
          }
        }
      },
      confirmEnabled = !busy && parsed != null,
      confirmDestructive = true,
    )
  }
}
