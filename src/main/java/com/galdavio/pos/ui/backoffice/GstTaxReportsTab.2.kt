package com.galdavio.pos.ui.backoffice

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.galdavio.pos.data.remote.Gstr3bResponse

private fun LazyListScope.gstTaxReportsItems(
    composition: Boolean,
    month: String,
    compact: Boolean,
    uiState: State<BackOfficeUiState>,
    viewModel: BackOfficeViewModel,
    context: Context
) {
    // The composition scheme shows only the CMP-08 statement and returns early, so neither the
    // problems panel nor the sub-tabs are added.
    if (composition) {
        cmp08(uiState.value.gstr3bSummary?.cmp08, month)
        return
    }

    // Reconciliation problems reported with the GSTR-3B summary.
    uiState.value.gstr3bSummary?.problems?.takeIf { it.isNotEmpty() }
        ?.let { issues ->
            item { Panel { gstTaxReportsProblemsPanel(issues) } }
        }

    // Any sub-tab value other than 0, 1 or 2 falls through to the document count.
    when (uiState.value.gstSubTab) {
        0 -> gstr3b(
            uiState.value.gstr3bSummary, month,
            onExport = { viewModel.exportGstr1OfflineJson(context) },
            onExportExcel = { viewModel.exportGstr1Excel(context) },
            onRecord = { viewModel.openGstSettle() },
        )
        1 -> hsnTable(uiState.value.gstr1Table12, month, compact)
        2 -> b2bList(uiState.value.gstr1Table4, month)
        else -> docCount(uiState.value.gstr1Table13, month)
    }
}

private fun LazyListScope.gstr3b(
    data: Gstr3bResponse?, month: String,
    onExport: () -> Unit, onExportExcel: () -> Unit, onRecord: () -> Unit,
) {
    // A missing summary yields a single empty-state item, with no panels and no footer.
    if (data == null) { item { Empty("Nothing to show for $month.") }; return }
    val net = data.netLiability

    // Sums the three excess carry-forward heads, e.g. 100 + 100 + 0 = 200.
    val carryForward = net.excessCgstCf + net.excessSgstCf + net.excessIgstCf
    item {
        Panel {
            gstr3bSummaryPanel(month, net, carryForward, onExport, onExportExcel, onRecord)
        }
    }
    item {Panel { gstr3bLiabilityPanel(data, net) } }
    item {Panel { gstr3bPaymentPanel(data, net) }}
    // ITC credit ledger, shown only when the summary carries one.
    data.creditLedger?.let { ledger ->
        item {
            Panel {
                gstr3bCreditLedgerPanel(ledger)
            }
        }
    }

    item { gstTaxReportsFooter() }
}
