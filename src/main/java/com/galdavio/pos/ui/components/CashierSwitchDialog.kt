/*
 * Renders a cashier switch or terminal lock dialog: a row of staff tiles, four PIN dots, a
 * verifying spinner with an error line, and a 4x3 keypad. All of it reads and writes one set of
 * remembered state: the selected staff member, the entered PIN, the error flag and text, and the
 * verifying flag. Keypad taps go through onDigit and onBackspace. The fourth digit launches a
 * coroutine that calls the caller's verify function. The result either goes to the switch callback
 * or sets the error state that the dots and message react to.
 */
package com.galdavio.pos.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.UserDto
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

import kotlinx.coroutines.launch

/**
 * Switches / locks the cashier at this terminal.
 *
 * PIN entry: digits fill up to four places; the fourth digit starts a
 * verification through [onVerifyPin] with the selected staff id, or null
 * when nobody is selected. Keys are ignored while verifying. On success
 * [onCashierSwitched] receives the matched user; on failure (or an
 * exception) the dots turn red, an error message is shown and the PIN is
 * cleared for a retry.
 */
@Composable
fun CashierSwitchDialog(
    currentCashier: UserDto?,
    staffUsers: List<UserDto>,
    isLockedMode: Boolean = false,
    onVerifyPin: suspend (userId: String?, pin: String) -> UserDto?,
    onCashierSwitched: (UserDto) -> Unit,
    onDismiss: () -> Unit,
) {
    // One list drives both the empty-state notice and the carousel below, so the two always agree
    // on whether there is any staff to show.
    val effectiveStaff = staffUsers

    // Every piece of state is remembered without keys, so it survives recomposition but is not
    // reset when currentCashier or staffUsers change while the dialog stays in the composition.
    var selectedStaff by remember { mutableStateOf<UserDto?>(null) }
    var enteredPin by remember { mutableStateOf("") }
    var isError by remember { mutableStateOf(false) }
    var isVerifying by remember { mutableStateOf(false) }
    // Failures always overwrite this text before the error flag turns on, so the message shown
    // always matches the most recent failed attempt.
    var errorMessage by remember {
        mutableStateOf("Invalid PIN. Please try again.")
    }
    // The scope belongs to this composition, so a verification still running when the dialog
    // leaves the composition is cancelled with it.
    val scope = rememberCoroutineScope()

    // ── PIN handlers ─────
    fun onBackspace() {
        // Backspace on an empty PIN does nothing. Otherwise it removes one digit and clears a
        // previous rejection, so the dots return from red to their normal colours.
        if (enteredPin.isNotEmpty()) {
            enteredPin = enteredPin.dropLast(1)
            isError = false
        }
    }

    fun onDigit(digit: String) {
        // The length check rejects a fifth digit. It also blocks input in the short gap after the
        // fourth digit before the launched coroutine has set isVerifying.
        if (enteredPin.length >= 4 || isVerifying) return
        enteredPin += digit
        isError = false

        if (enteredPin.length == 4) {
            // The PIN and the selection are copied before launching. Tapping another tile or
            // pressing C during verification therefore cannot change what is sent, or whose name
            // appears in the error text.
            val pin = enteredPin
            val targetStaff = selectedStaff
            scope.launch {
                isVerifying = true
                val matched = try {
                    onVerifyPin(targetStaff?.id, pin)
                } catch (_: Exception) {
                    null // network / server error counts as a failed attempt
                }
                // The flag is reset before the result is handled, so the spinner disappears
                // whether the attempt succeeded or failed.
                isVerifying = false
                if (matched != null) {
                    // On success the PIN is not cleared here. It stays at four digits, so further
                    // digit taps are ignored until C or DEL is used.
                    onCashierSwitched(matched)
                } else {
                    isError = true
                    // The message depends on the captured selection. With a tile for a user named
                    // Ana selected it reads "Incorrect PIN for Ana."; with nothing selected it
                    // gives the generic text.
                    errorMessage = if (targetStaff != null) {
                        "Incorrect PIN for ${targetStaff.displayName}."
                    } else {
                        "Unrecognized PIN or no connection. Please try again."
                    }
                    // Only the PIN is cleared and isError stays true. All four dots therefore stay
                    // red until the next digit, backspace or C resets the flag.
                    enteredPin = ""
                }
            }
        }
    }

    // In locked mode the title changes and the close button is hidden. onDismiss is still handed
    // to the dialog.
    GaldavioDialog(
        title = if (isLockedMode) "Terminal locked" else "Switch cashier",
        onDismiss = onDismiss,
        width = 420.dp,
        showCloseButton = !isLockedMode,
        subtitle = "Active: ${currentCashier?.displayName ?: "Cashier"} · " +
            "switching hands over this counter's open drawer",
    ) {
        Spacer(Modifier.height(2.dp))

        // Staff row: tapping a tile pre-selects that staff member for the
        // PIN check. The keypad also works without a selection; the verify
        // call then gets a null user id.
        Text(
            "Select Staff or Enter 4-Digit PIN directly:",
            modifier = Modifier.fillMaxWidth(),
            color = GaldavioColors.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(8.dp))
        // The notice is added above the carousel, not in place of it. The LazyRow below is still
        // composed, just with no items.
        if (effectiveStaff.isEmpty()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = GaldavioColors.surfaceVariant,
            ) {
                Text(
                    "No staff logins found. Add staff in the desktop app first.",
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    color = GaldavioColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
        }
        // Staff carousel
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Tiles are matched by id rather than by object equality. A selection therefore stays
            // highlighted even if the staff list is rebuilt with new instances of the same users.
            items(effectiveStaff) { staff ->
                val isSelected = selectedStaff?.id == staff.id
                val isActive = currentCashier?.id == staff.id

                Surface(
                    onClick = {
                        if (!isActive) {
                            selectedStaff = staff
                            enteredPin = ""
                            isError = false
                        }
                    },
                    enabled = !isActive,
                    shape = RoundedCornerShape(8.dp),
                    color = when {
                        // For the tile background and border, being selected outranks being the
                        // active cashier. The avatar below uses the reverse order.
                        isSelected -> GaldavioColors.primaryBlue.copy(alpha = 0.12f)
                        isActive -> GaldavioColors.surfaceVariant
                        else -> GaldavioColors.surface
                    },
                    border = BorderStroke(
                        1.dp,
                        when {
                            isSelected -> GaldavioColors.primaryBlue
                            isActive -> GaldavioColors.successGreen.copy(alpha = 0.4f)
                            else -> GaldavioColors.border
                        },
                    ),
                    shadowElevation = if (isSelected) 2.dp else 0.dp,
                    modifier = Modifier.height(36.dp),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Compact Avatar Circle
                        Box(
                            modifier = Modifier
                                .size(26.dp)
                                .clip(CircleShape)
                                .background(
                                    when {
                                        // Here the active state wins, so the current cashier's
                                        // avatar stays green even when the tile also matches the
                                        // selection.
                                        isActive -> GaldavioColors.successGreen.copy(alpha = 0.15f)
                                        isSelected -> GaldavioColors.primaryBlue.copy(alpha = 0.12f)
                                        else -> GaldavioColors.surfaceVariant
                                    },
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The initial is the first non-blank character, uppercased, for
                            // example "  maria" gives "M". A blank name shows "?" instead of
                            // throwing.
                            Text(
                                staff.displayName
                                    .trim()
                                    .firstOrNull()
                                    ?.uppercaseChar()
                                    ?.toString() ?: "?",
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                                color = when {
                                    isActive -> GaldavioColors.successGreen
                                    isSelected -> GaldavioColors.primaryBlue
                                    else -> GaldavioColors.textPrimary
                                },
                            )
                        }

                        // Name and Role compact stack
                        Column {
                            Text(
                                staff.displayName.trim(),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                color = GaldavioColors.textPrimary,
                                maxLines = 1,
                            )
                            // The role is shown uppercased as a small badge under the name, and it
                            // turns green for the active cashier.
                            Text(
                                staff.role.uppercase(),
                                fontSize = 8.sp,
                                fontWeight = FontWeight.ExtraBold,
                                letterSpacing = 0.3.sp,
                                color = if (isActive) GaldavioColors.successGreen else GaldavioColors.textSecondary,
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(18.dp))

        // PIN dots (4-dot progress; turn red on the rejected attempt)
        Row(
            modifier = Modifier.align(Alignment.CenterHorizontally),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dots show progress as a prefix. With two digits entered, dots 0 and 1 are filled
            // and dots 2 and 3 are empty.
            repeat(4) { i ->
                val filled = i < enteredPin.length
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .clip(CircleShape)
                        .background(
                            when {
                                // The error colour is checked first, so after a rejection all four
                                // dots turn red even though the PIN has just been cleared to zero
                                // digits.
                                isError -> GaldavioColors.dangerRed
                                filled -> GaldavioColors.primaryBlue
                                else -> GaldavioColors.border
                            },
                        ),
                )
            }
        }

        // Verifying spinner and error message.
        AnimatedVisibility(visible = isVerifying) {
            // A fixed 72dp box reserves vertical room around the 16dp spinner while verification
            // runs.
            Box(modifier = Modifier.height(72.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = GaldavioColors.primaryBlue,
                    strokeWidth = 2.5.dp,
                )
            }
        }
        // A new attempt can only start after a digit tap, and that tap resets isError. The extra
        // !isVerifying check keeps the message and the spinner from ever showing together.
        AnimatedVisibility(visible = isError && !isVerifying) {
            Text(
                errorMessage,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                color = GaldavioColors.dangerRed,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        Spacer(Modifier.height(18.dp))

        // Keypad
        val keys = listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("C", "0", "DEL"),
        )

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (row in keys) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (key in row) {
                        // weight(1f) gives the three keys in each row equal widths across the
                        // dialog.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(GaldavioColors.surfaceVariant)
                                .clickable {
                                    // C clears the PIN and the error but keeps the staff
                                    // selection. Unlike digits, C and DEL are not blocked during
                                    // verification. An attempt already sent still completes with
                                    // the captured PIN.
                                    when (key) {
                                        "DEL" -> onBackspace()
                                        "C" -> {
                                            enteredPin = ""
                                            isError = false
                                        }

                                        else -> onDigit(key)
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            // DEL shows the backspace icon and every other key shows its label as
                            // text.
                            if (key == "DEL") {
                                Icon(
                                    imageVector = Icons.Default.Backspace,
                                    contentDescription = "Delete",
                                    modifier = Modifier.size(18.dp),
                                    tint = GaldavioColors.textPrimary,
                                )
                            } else {
                                Text(
                                    key,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = GaldavioColors.textPrimary,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
