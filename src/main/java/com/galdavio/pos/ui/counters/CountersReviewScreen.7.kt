package com.galdavio.pos.ui.counters

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.DrawerMovementDto
import com.galdavio.pos.ui.components.MoneyText
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

private fun closeShiftDialogCounted(counted: MutableState<String>): String = counted.value

private fun setCloseShiftDialogCounted(counted: MutableState<String>, value: String) {
    counted.value = value
}

private fun closeShiftDialogNote(note: MutableState<String>): String = note.value

private fun setCloseShiftDialogNote(note: MutableState<String>, value: String) {
    note.value = value
}

private fun closeShiftDialogBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun setCloseShiftDialogBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun closeShiftDialogCharge(charge: MutableState<Boolean>): Boolean = charge.value

private fun setCloseShiftDialogCharge(charge: MutableState<Boolean>, value: Boolean) {
    charge.value = value
}

/**
 * Dismissal is ignored while a request is in flight.
 */
private fun closeShiftDialogOnDismiss(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    if (!busy.value) onDismiss()
}

// Number of calendar days between the shift's start and today, or null if the start time can't be parsed.
private fun shiftAgeDays(startTime: String?): Int? {
    val raw = startTime?.trim().orEmpty()
    if (raw.isEmpty()) return null

    // Fractional seconds are dropped and a trailing Z becomes +00:00 so the XXX offset pattern can
    // parse it.
    val cleaned = raw
        .replace(Regex("\\.\\d+"), "")
        .replace(Regex("Z$"), "+00:00")

    // Try the form with a zone offset first, then the plain local date-time.
    val opened = runCatching {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(cleaned)
    }.getOrNull() ?: runCatching {
        // The first 19 characters are exactly yyyy-MM-ddTHH:mm:ss; any offset text is ignored and
        // the time is read in the device zone.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(cleaned.take(19))
    }.getOrNull() ?: return null

    // Both instants are cut to local midnight in the device's default zone, so the result counts
    // calendar days rather than 24-hour periods.
    val nowDay = shiftAgeDaysMidnight(System.currentTimeMillis())
    val openDay = shiftAgeDaysMidnight(opened.time)
    // Rounds rather than truncates because a day spanning a daylight-saving change is 23 or 25
    // hours long, e.g. 25 h / 24 h = 1.04 gives 1.
    return Math.round((nowDay - openDay) / 86_400_000.0).toInt()
}

private fun shiftAgeDaysMidnight(time: Long): Long {
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = time
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.timeInMillis
}

@Composable
private fun MovementRow(m: DrawerMovementDto) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            val (label, detail) = movementText(m)
            Text(label, fontSize = 13.sp, color = GaldavioColors.textPrimary)
            if (detail.isNotBlank()) {
                Text(detail, fontSize = 12.sp, color = GaldavioColors.textSecondary, maxLines = 1)
            }
        }
        // An unparseable amount is shown as zero.
        val amount = m.amount.toDoubleOrNull() ?: 0.0
        MoneyText(amount, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

private fun movementText(m: DrawerMovementDto): Pair<String, String> {
    val reason = m.reason.trim()
    // Patterns are tried in order and the first match wins; if none match, the generic label and
    // detail below are used.
    if (m.movementType == "PETTY_EXPENSE") {
        Regex("^vendor payment:\\s*(.*)$", RegexOption.IGNORE_CASE)
            .find(reason)
            ?.let { return "Supplier payment" to it.groupValues[1].trim() }
        Regex("^petty expense:\\s*(.*)$", RegexOption.IGNORE_CASE)
            .find(reason)
            ?.let {
                // "Petty expense: Milk - Store -" gives "Milk · Store".
                return "Petty expense" to it.groupValues[1]
                    .replace(Regex("\\s*-\\s*$"), "")
                    .replace(Regex("\\s+-\\s+"), " \u00B7 ")
                    .trim()
            }
        // "[Cat] note" gives "Cat · note", and blank parts are left out.
        Regex("^\\[(.*?)\\]\\s*(.*)$")
            .find(reason)
            ?.let {
                return "Petty expense" to listOf(it.groupValues[1], it.groupValues[2])
                    .filter(String::isNotBlank)
                    .joinToString(" \u00B7 ")
            }
    }

    val detail = if (reason.isBlank() || isSystemReason(reason)) {
        ""
    } else {
        // Strips a trailing hyphen or en dash.
        reason.replace(Regex("\\s*[-\u2013]\\s*$"), "")
    }
    return movementLabel(m.movementType) to detail
}

private fun isSystemReason(reason: String): Boolean {
    val normalized = reason.trim().lowercase()
    return normalized in setOf(
        "shift opening cash float",
        "cash drop to safe",
        "petty cash expense",
    )
}
