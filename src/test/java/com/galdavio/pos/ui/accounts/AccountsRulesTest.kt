/*
 * Checks the Accounts rules that run without a server, all on AccountsViewModel, AccountsUiState
 * and plain helpers. One test drives the voucher form through its edits and reads back the text
 * shown and the totals. The others check which ledgers count as banks, how a bill number preview
 * is assembled from its settings, and how period presets turn into dates and back. Dates are
 * handled as "yyyy-MM-dd" strings, which is why the year and month-day are cut out with take(4)
 * and drop(5).
 */
package com.galdavio.pos.ui.accounts

import android.app.Application
import com.galdavio.pos.data.remote.LedgerDto
import com.galdavio.pos.data.remote.VoucherDetailDto
import com.galdavio.pos.data.remote.VoucherLineDetailDto
import com.galdavio.pos.ui.components.PeriodPreset
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules of the voucher form, the bank ledger choice and bill numbering, with no server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountsRulesTest {

    /**
     * A fresh form has two lines, and removing one of them still leaves two.
     */
    @Test fun voucherFormKeepsTwoLinesAndEditsShowAmountsAsTyped() {
        val vm = AccountsViewModel()
        vm.showVoucherForm(true)
        vm.removeVoucherLine(0)
        assertEquals(2, vm.state.value.voucherLines.size)

        // A one-line voucher opens with a blank second line; whole amounts drop the decimals.
        vm.editVoucher(VoucherDetailDto("v1", "JV-7", "JOURNAL", "2025-05-02",
            lines = listOf(VoucherLineDetailDto("rent", debit = 150.0))))
        // Index 1 is the blank line the one-line voucher was given, so this fills it in rather
        // than adding a line.
        vm.updateVoucherLine(1, VoucherLineInput("bank", credit = "12.5"))
        vm.addVoucherLine()
        // "abc" cannot be read as a number. The line is still kept, so three ledger ids come back.
        vm.updateVoucherLine(2, VoucherLineInput("cash", debit = "abc"))
        val s = vm.state.value
        assertEquals(listOf("rent", "bank", "cash"), s.voucherLines.map { it.ledgerId })
        assertEquals("150", s.voucherLines[0].debit)
        assertEquals("JV-7", s.editingVoucher?.number)
        // Unparsable amounts count as nothing, and the two sides need not agree here.
        assertEquals(150.0, s.voucherDebit, 0.0)
        assertEquals(12.5, s.voucherCredit, 0.0)
        vm.editVoucher(VoucherDetailDto("v2", "JV-8", "JOURNAL", "2025-05-02",
            lines = listOf(VoucherLineDetailDto("rent", debit = 12.5), VoucherLineDetailDto("bank", credit = 12.5))))
        // A fractional amount comes back with two decimals: 12.5 shows as "12.50". The credit-only
        // line shows an empty debit, not "0".
        assertEquals(listOf("12.50", ""), vm.state.value.voucherLines.map { it.debit })

        // Thousands commas are stripped, and the decimals stay as typed.
        vm.setClosingStock("1,200.50")
        assertEquals("1200.50", vm.state.value.closingStock)
    }

    @Test fun onlyActiveBankLedgersAreReconciled() {
        fun ledger(id: String, bank: Boolean, active: Boolean = true) =
            LedgerDto(id, id, "g", "Bank Accounts", "ASSET", isActive = active, isBank = bank)
        // "cash" is dropped because it is not a bank, and "old" is dropped because it is inactive,
        // leaving only "hdfc".
        val s = AccountsUiState(ledgers = listOf(ledger("cash", false), ledger("hdfc", true), ledger("old", true, active = false)))
        assertEquals(listOf("hdfc"), s.bankLedgers.map { it.id })
    }

    @Test fun billNumberPreviewFollowsYearStyleAndDigits() {
        // The prefix is uppercased ("inv" becomes "INV") and the separator goes between the parts.
        // "YY-YY" keeps the year text as given, and 42 is zero-padded to four digits.
        assertEquals("INV/26-27/0042", previewNumber("inv", "/", "YY-YY", 4, "26-27", 42))
        // "YYYY" joins both halves of "26-27" into "2627", and 7 is padded to three digits.
        assertEquals("S-2627-007", previewNumber("S", "-", "YYYY", 3, "26-27", 7))
        // With an empty prefix and separator only "26" and the number remain. A number longer than
        // the digit count is not cut.
        assertEquals("26123456789", previewNumber("", "", "YY", 3, "26-27", 123456789))
        // "NONE" leaves out the year, and zero digits means no padding.
        assertEquals("A1", previewNumber("A", "", "NONE", 0, "26-27", 1))
    }

    @Test fun lastFinancialYearRunsAprilToMarchAndARangeMapsBackToItsPreset() {
        val (from, to) = PeriodPreset.LAST_YEAR.range()!!
        // The last financial year starts the year before the current one starts. For example, a
        // current start in 2026 gives a from-year of 2025.
        assertEquals(AccountDates.financialYearStart().take(4).toInt() - 1, from.take(4).toInt())
        assertEquals(listOf("04-01", "03-31"), listOf(from.drop(5), to.drop(5)))
        assertEquals(from.take(4).toInt() + 1, to.take(4).toInt())
        val (f, t) = PeriodPreset.LAST_MONTH.range()!!
        // A range produced by a preset is recognised as that preset again. Any other end date
        // gives CUSTOM.
        assertEquals(PeriodPreset.LAST_MONTH, PeriodPreset.of(f, t))
        assertEquals(PeriodPreset.CUSTOM, PeriodPreset.of(f, "2000-01-01"))
    }
}
