/*
 * Shows the double-entry accounting rows for vouchers in two places: a collapsible section that
 * fetches them from the server when first opened, and a dialog that shows entries the caller
 * already has. Both pass the list to EntryLines, which prints a header for each entry and one row
 * for each line, marking the row Dr or Cr by whether its debit is positive. The section keeps its
 * open flag, the fetched list and an error message keyed to the target id. A new id therefore
 * resets all three, and the next opening fetches again.
 */
package com.galdavio.pos.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.EntryDto
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

/**
 * Maps voucher type codes to display labels; a code not listed here is shown exactly as received.
 */
private val TYPE_NAMES = mapOf(
    "SALES" to "Sales",
    "PURCHASE" to "Purchase",
    "RECEIPT" to "Receipt",
    "PAYMENT" to "Payment",
    "CONTRA" to "Contra",
    "JOURNAL" to "Journal",
    "CREDIT_NOTE" to "Credit note",
    "DEBIT_NOTE" to "Debit note",
)

/** Dr lines flush-left, Cr indented. */
@Composable
fun EntryLines(entries: List<EntryDto>) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each entry header joins type, number and a reversal tag with " · ", for example "Sales ·
        // 42 · reversal"; listOfNotNull drops a null number and drops the tag when reversalOf is
        // null.
        entries.forEach { e ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    listOfNotNull(
                        TYPE_NAMES[e.voucherType] ?: e.voucherType,
                        e.number,
                        if (e.reversalOf != null) "reversal" else null,
                    ).joinToString(" · "),
                    color = GaldavioColors.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                e.lines.forEach { l ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A line counts as a debit only when debit > 0; any other line, including
                        // one with zero debit and zero credit, is labelled Cr and shows its credit
                        // amount.
                        Text(
                            if (l.debit > 0) "Dr" else "Cr",
                            Modifier.width(28.dp),
                            color = if (l.debit > 0) GaldavioColors.primaryBlue else GaldavioColors.successGreen,
                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        )
                        // The weighted column fills the space between the fixed 28dp label and the
                        // amount, and credit rows are indented 16dp inside it, so amounts stay at
                        // the right edge either way.
                        Column(
                            Modifier
                                .weight(1f)
                                .padding(start = if (l.debit > 0) 0.dp else 16.dp),
                        ) {
                            Text(l.ledger, color = GaldavioColors.textPrimary, fontSize = 14.sp)
                            if (l.group.isNotBlank())
                                Text(l.group, color = GaldavioColors.textTertiary, fontSize = 11.sp)
                        }
                        Text(
                            formatIndianCurrencyDecimal(if (l.debit > 0) l.debit else l.credit),
                            color = GaldavioColors.textPrimary, fontSize = 14.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The "Accounting entry" panel — collapsed until opened, then fetches the
 * voucher's double-entry rows once and caches them. Give it the source id
 * or the resulting voucher id.
 */
@Composable
fun AccountingEntrySection(
    sourceId: String? = null,
    voucherId: String? = null,
    modifier: Modifier = Modifier,
) {
    // sourceId wins when both ids are given; target keys every remembered value and the effect, so
    // changing the id discards the cached entries and error.
    val target = sourceId ?: voucherId ?: ""
    var open by remember(target) { mutableStateOf(false) }
    var entries by remember(target) { mutableStateOf<List<EntryDto>?>(null) }
    var error by remember(target) { mutableStateOf<String?>(null) }

    // Runs whenever open or target changes but fetches only while open with nothing cached, so
    // closing and reopening reuses the list. A failed fetch leaves entries null, so reopening
    // retries after clearing the old error.
    LaunchedEffect(open, target) {
        if (open && entries == null) {
            error = null
            try {
                // Only one id is sent; voucherId goes out only when sourceId is null, matching
                // target's precedence.
                val res = ApiClient.service.getEntries(
                    sourceId = sourceId,
                    voucherId = if (sourceId == null) voucherId else null,
                )
                // A successful response without a body is cached as an empty list, which shows the
                // nothing-posted message rather than leaving the spinner running.
                if (res.isSuccessful) entries = res.body()?.entries ?: emptyList()
                else error = res.problem()
            } catch (e: Exception) {
                // Any exception becomes this fixed message, and entries stays null.
                error = "Can't reach the server."
            }
        }
    }

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton(onClick = { open = !open }, contentPadding = PaddingValues(0.dp)) {
            Text(if (open) "Hide accounting entry" else "Accounting entry", fontWeight = FontWeight.Medium)
        }
        // The order of checks matters: an error replaces the spinner, a null list means loading is
        // still in progress, and only a non-empty list reaches EntryLines.
        if (open) when {
            error != null -> ErrorLine(error!!)
            entries == null -> CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            entries!!.isEmpty() -> Text(
                "Nothing posted to the books for this.",
                color = GaldavioColors.textSecondary, fontSize = 13.sp,
            )
            else -> EntryLines(entries!!)
        }
    }
}

/**
 * Preview dialog that shows what the voucher would post before anything
 * is saved. Renders whatever state the caller is in: loading, error, or
 * the computed entries.
 */
@Composable
fun EntryPreviewDialog(
    entries: List<EntryDto>?,
    error: String?,
    onDismiss: () -> Unit,
) {
    // Holds no state of its own; the caller supplies loading, error and entries, and both the
    // Close button and dismissal call onDismiss.
    GaldavioAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Accounting entry") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "What saving this will post. Nothing is saved yet.",
                    color = GaldavioColors.textSecondary,
                    fontSize = 12.sp,
                )
                // Uses the same precedence as the section: error first, then null as loading, then
                // empty, then the lines.
                when {
                    error != null -> ErrorLine(error)
                    entries == null -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    entries.isEmpty() -> Text(
                        "This doesn't post anything to the books.",
                        fontSize = 13.sp,
                    )
                    else -> EntryLines(entries)
                }
            }
        },
    )
}
