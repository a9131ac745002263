/*
 * Holds the entire Accounts screen state as one immutable data class: the chosen tab, the date
 * range, busy and error flags, loaded reports, ledgers and groups, period locks, a voucher entry
 * draft, bank reconciliation data and GST input reconciliation data. The defaults open the trial
 * balance tab with a range from the financial year start to today. The voucher draft starts as a
 * journal dated today, with two blank lines. The getters in the class body derive bank ledgers and
 * voucher totals from the stored lists each time they are read, so the results always match the
 * current copy.
 */
package com.galdavio.pos.ui.accounts

import com.galdavio.pos.data.remote.AccountGroupDto
import com.galdavio.pos.data.remote.AgingDto
import com.galdavio.pos.data.remote.BalanceSheetDto
import com.galdavio.pos.data.remote.BankBrsDto
import com.galdavio.pos.data.remote.BankOverviewDto
import com.galdavio.pos.data.remote.BankReconciliationDto
import com.galdavio.pos.data.remote.BankStatementLineDto
import com.galdavio.pos.data.remote.BankSuggestionDto
import com.galdavio.pos.data.remote.CostCentreDto
import com.galdavio.pos.data.remote.DayBookDto
import com.galdavio.pos.data.remote.GroupSummaryDto
import com.galdavio.pos.data.remote.Gstr2bBillDto
import com.galdavio.pos.data.remote.Gstr2bDto
import com.galdavio.pos.data.remote.Gstr2bLineDto
import com.galdavio.pos.data.remote.LedgerDto
import com.galdavio.pos.data.remote.LedgerStatementDto
import com.galdavio.pos.data.remote.OpenBillDto
import com.galdavio.pos.data.remote.PeriodLockDto
import com.galdavio.pos.data.remote.ProfitLossDto
import com.galdavio.pos.data.remote.TrialBalanceDto
import com.galdavio.pos.data.remote.VoucherDetailDto

/** UI state for the Accounts module. */
data class AccountsUiState(
    val tab: AccountsTab = AccountsTab.TRIAL_BALANCE,
    val from: String = AccountDates.financialYearStart(),
    val to: String = AccountDates.today(),
    val closingStock: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val reportError: String? = null,

    val bankBusy: Boolean = false,
    val reverseBusy: Boolean = false,
    val message: String? = null,

    // Reports
    val trialBalance: TrialBalanceDto? = null,
    val profitLoss: ProfitLossDto? = null,
    val balanceSheet: BalanceSheetDto? = null,
    val dayBook: DayBookDto? = null,
    val aging: AgingDto? = null,
    val agingKind: String = "receivables",

    // Ledgers
    val ledgers: List<LedgerDto> = emptyList(),
    val ledgersLoaded: Boolean = false,
    val groupSummary: List<GroupSummaryDto> = emptyList(),
    val groups: List<AccountGroupDto> = emptyList(),
    val statement: LedgerStatementDto? = null,

    // Period locks
    val locks: List<PeriodLockDto> = emptyList(),
    // Voucher entry
    val showVoucherForm: Boolean = false,
    val voucherType: String = "JOURNAL",
    val voucherDate: String = AccountDates.today(),
    val voucherNarration: String = "",
    val voucherLines: List<VoucherLineInput> = listOf(VoucherLineInput(), VoucherLineInput()),
    val voucherSaving: Boolean = false,
    val voucherError: String? = null,
    val voucherCode: String? = null,
    val needsOwnerPin: Boolean = false,
    val showNewLedger: Boolean = false,
    val showLockDialog: Boolean = false,
    val exporting: Boolean = false,
    // Bank reconciliation
    val bankLedgerId: String? = null,
    val bankOverview: List<BankOverviewDto> = emptyList(),
    val bankWrongAccount: BankWrongAccount? = null,
    val bankStatementNote: String? = null,
    val bank: BankReconciliationDto? = null,
    val bankShowAll: Boolean = false,
    val bankMatching: BankStatementLineDto? = null,
    val bankSuggestions: List<BankSuggestionDto>? = null,
    val bankOpenBills: List<OpenBillDto>? = null,
    /** Bank reconciliation statement. */
    val bankBrs: BankBrsDto? = null,
    val bankRecording: BankStatementLineDto? = null,
    val bankRecordError: String? = null,
    val bankNeedsPin: Boolean = false,

    // GST input reconciliation
    val gstPeriod: String = AccountDates.period(1),
    val gstr2b: Gstr2bDto? = null,
    val gstLinking: Gstr2bLineDto? = null,
    val gstCandidates: List<Gstr2bBillDto>? = null,
    val costCentres: List<CostCentreDto> = emptyList(),
    val voucherCostCentre: String? = null,
    val voucherDetail: VoucherDetailDto? = null,
    val voucherDetailLoading: Boolean = false,
    val editingVoucher: VoucherDetailDto? = null,
    val voucherReason: String = "",
    val statementCentre: String? = null,
) {
    // Recomputed on every access from ledgers, keeping only entries flagged both as bank and as
    // active; it stays empty until ledgers holds data, since ledgers defaults to an empty list.
    val bankLedgers: List<LedgerDto> get() = ledgers.filter { it.isBank && it.isActive }

    // Parses each line's debit text and treats blank or non-numeric text as 0.0 instead of
    // failing, so lines with "100", "abc" and "" total 100.0.
    val voucherDebit: Double get() = voucherLines.sumOf { it.debit.toDoubleOrNull() ?: 0.0 }
    // Uses the same parsing rule as voucherDebit but on the credit text, so the two totals can be
    // compared while the user is still typing partial values.
    val voucherCredit: Double get() = voucherLines.sumOf { it.credit.toDoubleOrNull() ?: 0.0 }
}
