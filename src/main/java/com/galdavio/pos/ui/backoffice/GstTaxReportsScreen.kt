/*
 * Shows the GST returns page: a top bar with a back button and an overflow menu, then the report
 * tab below. The menu shares a CSV, reloads the reports, or opens a confirm dialog that locks the
 * books for a past period. Confirming calls markGstr1Filed, and its callback puts a result message
 * into local state, which a second dialog shows. Composition-scheme stores get quarter labels and
 * quarter end dates; other stores get month labels and month end dates.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.GaldavioConfirmDialog
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * The menu indexes this list with uiState.gstSubTab for non-composition stores, so that value must
 * stay within 0..3 or the lookup throws.
 */
val gstReportNames = listOf("gstr3b_summary", "gstr1_table12", "gstr1_table4", "gstr1_table13")

/** GST returns on a full page with a top bar menu for sharing, recalculating and locking a filed period. */
@Composable
fun GstTaxReportsScreen(viewModel: BackOfficeViewModel, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Each new uiState recomposes the screen, so monthsBack and gstSubTab are read fresh each
    // time.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // The three flags are remembered locally, so they reset if the screen leaves composition.
    var showFiled by remember { mutableStateOf(false) }
    // A non-null value shows the result dialog; either of its buttons sets it back to null.
    var filedMessage by remember { mutableStateOf<String?>(null) }
    var menuOpen by remember { mutableStateOf(false) }

    val monthsBack = uiState.gstMonthsBack
    // Read on every recomposition; this one flag switches labels, the shared report name and the
    // lock date.
    val isComposition = StoreProfile.current.isComposition()
    Column(modifier.fillMaxSize().background(GaldavioColors.background)) {
        Row(
            Modifier.fillMaxWidth().background(GaldavioColors.surface).padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = GaldavioColors.textPrimary)
            }
            Text("GST returns", Modifier.weight(1f), color = GaldavioColors.textPrimary, fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold)
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "More", tint = GaldavioColors.textPrimary)
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Composition stores always share "gstr3b_summary", whichever sub-tab is open.
                    DropdownMenuItem(
                        text = {
                            Text(if (isComposition) "Share this quarter's figures" else "Share this return as CSV")
                        },
                        onClick = {
                            menuOpen = false
                            viewModel.shareCsvReport(context,
                                if (isComposition) "gstr3b_summary" else gstReportNames[uiState.gstSubTab])
                        },
                    )
                    DropdownMenuItem(
                        text = { Text("Recalculate") },
                        onClick = { menuOpen = false; viewModel.loadGstReports() },
                    )
                    // The lock item appears only when monthsBack is 1 or more, so a period zero
                    // back cannot be locked from here.
                    if (monthsBack >= 1) {
                        DropdownMenuItem(
                            text = { Text(if (isComposition) "Mark CMP-08 filed…" else "Mark GSTR-1 filed…") },
                            onClick = { menuOpen = false; showFiled = true },
                        )
                    }
                }
            }
        }
        HorizontalDivider(color = GaldavioColors.border)
        GstTaxReportsTab(viewModel, Modifier.fillMaxSize())
    }

    if (showFiled) {
        // For monthsBack 2, non-composition, the label is AccountDates.monthName(2) and the lock
        // date is AccountDates.monthEnd(2).
        val month = if (isComposition) quarterLabel(monthsBack) else AccountDates.monthName(monthsBack)
        // The lock date is the second value of quarterRange for composition stores, otherwise the
        // month end.
        val lockedThrough = if (isComposition) viewModel.quarterRange(monthsBack).second
            else AccountDates.monthEnd(monthsBack)
        GaldavioConfirmDialog(
            title = if (isComposition) "CMP-08 paid for $month?" else "GSTR-1 filed for $month?",
            message = "This locks the books through ${AccountDates.pretty(lockedThrough)}. After that, sales, " +
                "purchases and vouchers dated in $month can only be changed by the owner. Only the owner can lock.",
            onDismiss = { showFiled = false },
            onConfirm = {
                showFiled = false
                viewModel.markGstr1Filed(lockedThrough, month) { filedMessage = it }
            },
            confirmLabel = "Lock books",
        )
    }
    // Drawn after the column, on top of the page, with "OK" closing it the same way as dismissing
    // it.
    filedMessage?.let { msg ->
        GaldavioConfirmDialog("GSTR-1", msg, { filedMessage = null }, { filedMessage = null }, "OK")
    }
}
