/*
 * Blocks billing behind a centred card whose content depends on the shift state: a spinner while
 * checking, a retry screen when the server is unreachable, a prompt to close a shift left open
 * from an earlier day, or a form to enter the opening cash. The composables only render and report
 * the user's choices through callbacks. The caller owns the state, the opening flag and the error
 * text, and must move the state on after onRetry, onCloseLeftOpen or onOpenShift. OpenShiftForm
 * keeps the typed amount locally and hands it up as a Double only when the cashier submits.
 */
package com.galdavio.pos.ui.shift

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.ShiftDto
import com.galdavio.pos.ui.billing.ShiftState
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.counterLabel
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import com.galdavio.pos.util.formatServerTime
import com.galdavio.pos.util.formatShopDay
import kotlinx.coroutines.delay

/**
 * Blocks billing until the shift is resolved.
 */
@Composable
fun ShiftGate(
    state: ShiftState,
    counterCode: String,
    staffName: String,
    isOpening: Boolean,
    error: String?,
    onOpenShift: (Double) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    /** Switch to another cashier. */
    onSwitchCashier: (() -> Unit)? = null,
    /** A shift from an earlier day that is still open; it must be closed first. */
    leftOpenShift: ShiftDto? = null,
    onCloseLeftOpen: () -> Unit = {},
) {
    // Fills the screen with the app background and centres the single card inside a 24dp margin.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(GaldavioColors.background)
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The card is capped at 440dp wide but still fills narrower screens.
        Surface(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = GaldavioColors.surface,
            border = BorderStroke(1.dp, GaldavioColors.border),
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Each branch adds its own children to this Column, so sibling elements get the
                // 16dp spacing unless a branch wraps them in its own Column.
                when (state) {
                    // OPEN shares the checking spinner. The retry hint below is limited to
                    // CHECKING.
                    ShiftState.CHECKING, ShiftState.OPEN -> {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    strokeWidth = 2.dp,
                                )
                                Text(
                                    text = "Checking the shift…",
                                    fontSize = 14.sp,
                                    color = GaldavioColors.textSecondary,
                                )
                            }
                            // Once the check has gone unanswered for a while, offer a retry.
                            var waited by remember(state) { mutableStateOf(false) }
                            // Keyed on state, like the remember above it. A state change therefore
                            // resets waited to false and cancels any pending delay, so a timer
                            // from an earlier CHECKING period can never set the flag.
                            LaunchedEffect(state) {
                                if (state == ShiftState.CHECKING) {
                                    // 10 seconds. The delay is cancelled if this branch leaves
                                    // composition first.
                                    delay(10_000)
                                    waited = true
                                }
                            }
                            // The hint and retry button appear only after 10 unbroken seconds in
                            // CHECKING.
                            if (state == ShiftState.CHECKING && waited) {
                                Text(
                                    text = "Still checking — the server has not answered.",
                                    fontSize = 13.sp,
                                    color = GaldavioColors.textSecondary,
                                )
                                // This is the same onRetry used by the unreachable screen's
                                // button.
                                TextButton(onClick = onRetry) { Text("Try again") }
                            }
                        }
                    }

                    // The only way forward from here is a retry. This screen offers no offline
                    // path to opening a shift.
                    ShiftState.UNREACHABLE -> {
                        Text(
                            text = "Can't reach the server",
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = GaldavioColors.textPrimary,
                        )
                        Text(
                            text = "Billing needs a connection to check the shift for this counter.",
                            fontSize = 14.sp,
                            color = GaldavioColors.textSecondary,
                        )
                        Button(
                            onClick = onRetry,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = GaldavioColors.primaryBlue),
                        ) { Text("Try again", fontWeight = FontWeight.SemiBold) }
                    }

                    // A shift from an earlier day is still open; it has to be closed before
                    // today's shift can be opened.
                    ShiftState.LEFT_OPEN -> {
                        // leftOpenShift may be null even in this state, so every field read below
                        // is null-safe. A blank day string switches the title to the generic
                        // wording.
                        val day = formatShopDay(leftOpenShift?.shopDay)
                        Text(
                            text = if (day.isBlank()) "A shift from an earlier day is still open"
                            else "The shift from $day is still open",
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = GaldavioColors.textPrimary,
                        )
                        // The counter name is preferred over the code, but the elvis operator only
                        // falls back on null. For example, counterName "" with counterCode "C2"
                        // gives null, not "C2".
                        val counter = (leftOpenShift?.counterName ?: leftOpenShift?.counterCode)
                            ?.takeIf { it.isNotBlank() }
                        val cashier = leftOpenShift?.cashierName?.takeIf { it.isNotBlank() }
                        // Start time is formatted as a 12-hour clock with AM/PM. A blank result is
                        // dropped, and any other result is prefixed with "opened".
                        val started = leftOpenShift?.startTime?.let { formatServerTime(it, "h:mm a") }
                            ?.takeIf { it.isNotBlank() }?.let { "opened $it" }
                        // Known parts are joined with a middle dot. For example, a counter and a
                        // start time alone give "C2 · opened 9:05 AM".
                        val who = listOfNotNull(counter, cashier, started).joinToString(" · ")
                        // When all three parts are null the joined string is empty, and the detail
                        // line is skipped.
                        if (who.isNotBlank()) {
                            Text(who, fontSize = 13.sp, color = GaldavioColors.textSecondary)
                        }
                        Text(
                            text = "Count the cash in the drawer and close it. Then open today's shift.",
                            fontSize = 14.sp,
                            color = GaldavioColors.textSecondary,
                        )
                        // onCloseLeftOpen defaults to a no-op, so a caller that can reach
                        // LEFT_OPEN must pass a handler or this button does nothing.
                        Button(
                            onClick = onCloseLeftOpen,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = GaldavioColors.primaryBlue),
                        ) { Text("Close the earlier shift", fontWeight = FontWeight.SemiBold) }
                    }

                    // isOpening, error and onSwitchCashier are only used on this path.
                    ShiftState.CLOSED -> OpenShiftForm(
                        counterCode = counterCode,
                        staffName = staffName,
                        isOpening = isOpening,
                        error = error,
                        onOpenShift = onOpenShift,
                        onSwitchCashier = onSwitchCashier,
                    )
                }
            }
        }
    }
}

/**
 * Has no container of its own, so its children land directly in the caller's Column and take its
 * 16dp spacing.
 */
@Composable
private fun OpenShiftForm(
    counterCode: String,
    staffName: String,
    isOpening: Boolean,
    error: String?,
    onOpenShift: (Double) -> Unit,
    onSwitchCashier: (() -> Unit)? = null,
) {
    // The title and the counter/cashier line are grouped with tighter 4dp spacing. If both
    // counterCode and staffName are blank, the second Text is empty.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = "Open a shift to start billing",
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            color = GaldavioColors.textPrimary,
        )
        // Counter and cashier, whichever are known.
        Text(
            text = listOfNotNull(
                counterCode.takeIf { it.isNotBlank() }?.let { counterLabel(it) },
                staffName.takeIf { it.isNotBlank() },
            ).joinToString(" · "),
            fontSize = 13.sp,
            color = GaldavioColors.textSecondary,
        )
    }

    // Held with remember, not rememberSaveable, so the typed amount is lost on configuration
    // change. It is also lost when the form leaves composition, for example when state moves away
    // from CLOSED and back.
    var openingAmount by remember { mutableStateOf("") }
    // Rupee amounts offered as one-tap fills.
    val presets = listOf(500.0, 1000.0, 2000.0, 5000.0)

    // Every edit is stripped to digits and dots, then rejected whole if it would hold more than
    // one dot, which keeps the previous value. For example, pasting "5,000" gives "5000", and
    // typing a dot after "12.5" leaves "12.5". A lone "." is accepted here and opens with 0.0.
    OutlinedTextField(
        value = openingAmount,
        onValueChange = { v -> v.filter { c -> c.isDigit() || c == '.' }.let { f -> if (f.count { c -> c == '.' } <= 1) openingAmount = f } },
        label = { Text("Opening cash in drawer (₹)") },
        placeholder = { Text("e.g. 5000") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        shape = RoundedCornerShape(10.dp),
        modifier = Modifier.fillMaxWidth(),
    )

    // Quick-fill presets — selection is derived from the field, so editing the field can't
    // desync an "active" preset.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Selection compares the parsed Double with the preset, so "1000", "1000.0" and "01000"
        // all highlight the 1000 chip.
        presets.forEach { preset ->
            val selected = openingAmount.toDoubleOrNull() == preset
            // A tap writes the whole-number form, for example "2000" from 2000.0. The field and
            // highlight then update together.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { openingAmount = preset.toLong().toString() },
                shape = RoundedCornerShape(8.dp),
                color = if (selected) GaldavioColors.selectedRowBg else GaldavioColors.surface,
                border = BorderStroke(1.dp, if (selected) GaldavioColors.primaryBlue else GaldavioColors.border),
            ) {
                // Shows the formatted amount cut at its first '.', dropping the decimal part. If
                // there is no dot, the whole string is kept.
                Text(
                    text = formatIndianCurrencyDecimal(preset).substringBefore("."),
                    modifier = Modifier
                        .padding(vertical = 8.dp)
                        .fillMaxWidth(),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    color = if (selected) GaldavioColors.primaryBlue else GaldavioColors.textPrimary,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }

    // Errors appear only on this form. Switch cashier is offered only when there is an error and
    // the caller supplied the callback.
    if (error != null) {
        Text(error, fontSize = 12.sp, color = GaldavioColors.dangerRed)
        if (onSwitchCashier != null) {
            TextButton(
                onClick = onSwitchCashier,
                contentPadding = PaddingValues(0.dp),
            ) { Text("Switch cashier") }
        }
    }

    // An empty or unparsable field opens with 0.0.
    Button(
        onClick = { onOpenShift(openingAmount.toDoubleOrNull() ?: 0.0) },
        enabled = !isOpening,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = GaldavioColors.primaryBlue),
    ) {
        // While the caller reports isOpening, the button is disabled and shows a white spinner in
        // place of its label, so further taps are ignored until the flag clears.
        if (isOpening) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Text("Open shift", fontWeight = FontWeight.SemiBold)
        }
    }

    // A reminder that the opening count is compared with a second count at close.
    Text(
        text = "Count the cash before you start. You'll count it again when you close the shift.",
        fontSize = 12.sp,
        color = GaldavioColors.textTertiary,
    )
}
