/*
 * Builds a modal alert that explains why this device can't bill, from the detail text and counter
 * list in a CounterClaimProblem. Each counter becomes a row with a status line and a move button.
 * The status colour and the button's enabled state both follow from the same two shift flags, so
 * they always agree. Every choice is only reported to the caller: a counter id through onMove, and
 * the other buttons through onPlans and onLater.
 */
package com.galdavio.pos.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.CounterClaimProblem
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * Shown when this device can't bill. Lists the counters with their state and
 * lets the user move a free one (or one holding their own shift) to this
 * device. Owners also get a button that opens Plans.
 */
@Composable
fun CounterProblemDialog(
    problem: CounterClaimProblem,
    isOwner: Boolean,
    onMove: (counterId: String) -> Unit,
    onPlans: () -> Unit,
    onLater: () -> Unit
) {
    // Tapping outside or pressing back calls onLater, the same as the Later button.
    GaldavioAlertDialog(
        onDismissRequest = onLater,
        confirmButton = {
            if (isOwner) {
                // Non-owners get an empty confirm slot, so only Later is offered.
                Button(onClick = onPlans) {
                    Text("Open Plans")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onLater) {
                Text("Later")
            }
        },
        title = { Text("This device can't sell right now") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = problem.detail,
                    color = GaldavioColors.textSecondary,
                    fontSize = 13.sp
                )
                // The heading appears only when at least one counter is listed. With an empty list
                // the dialog shows just the detail and the closing note.
                if (problem.counters.isNotEmpty()) {
                    Text(
                        text = "Move a counter to this device",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                for (c in problem.counters) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "${c.label} · ${c.branchName}",
                                color = GaldavioColors.textPrimary,
                                fontSize = 14.sp
                            )
                            // The own-shift case must be checked before the general shift-open
                            // case, or the user's own open shift would read as blocked. Example:
                            // shiftOpen=true, shiftMine=false, shiftBy="" gives "Shift open: close
                            // it there first". hasDevice is consulted only when no shift is open.
                            val state = when {
                                c.shiftOpen && c.shiftMine ->
                                    "Your shift is open there; it moves here with the counter"
                                c.shiftOpen ->
                                    "Shift open${if (c.shiftBy.isBlank()) "" else " by ${c.shiftBy}"}: close it there first"
                                c.hasDevice -> "On another device, not in use now"
                                else -> "Free"
                            }
                            Text(
                                text = state,
                                color = if (c.shiftOpen && !c.shiftMine) {
                                    GaldavioColors.warningAmber
                                } else {
                                    GaldavioColors.textSecondary
                                },
                                fontSize = 12.sp
                            )
                        }
                        // Enabled when no shift is open or the open shift is the user's. A counter
                        // held by another device with no open shift can still be moved.
                        TextButton(
                            onClick = { onMove(c.id) },
                            enabled = !c.shiftOpen || c.shiftMine
                        ) {
                            Text("Move here")
                        }
                    }
                }
                // Shown whether or not any counters are listed.
                Text(
                    text = "Without a counter this device can't bill; everything else still works.",
                    color = GaldavioColors.textTertiary,
                    fontSize = 12.sp
                )
            }
        }
    )
}
