/*
 * Checks the opening-balances form in OpeningsViewModel: how money text is filtered as it is
 * typed, and how account and party rows are added, marked and removed. Each setter is read back
 * through state.value. A hand-built OpeningsUiState checks how capital is derived from the rows.
 */
package com.galdavio.pos.ui.accounts

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** What the opening-balances form accepts as it is typed, and how its rows come and go. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OpeningsRulesTest {

    /**
     * The setters filter each keystroke. Stray letters are removed, a third decimal leaves the
     * earlier value in place, and a minus sign is stripped except on parties, where it stays.
     */
    @Test fun moneyIsCleanedAsTypedAndMalformedKeystrokesAreDropped() {
        val vm = OpeningsViewModel()
        vm.setCash("12a.34")
        assertEquals("12.34", vm.state.value.cash)
        vm.setCash("12.345")          // a third decimal is refused; the field keeps what it had
        assertEquals("12.34", vm.state.value.cash)
        vm.setStock("-5")             // no minus outside bank accounts and parties
        assertEquals("5", vm.state.value.stock)

        vm.addParty(suppliers = false)
        vm.updateParty(false, 0, OpeningPartyInput(name = "Ravi", amount = "-250"))
        assertEquals("-250", vm.state.value.customers[0].amount)
    }

    @Test fun oneMainBankAndSavedRowsAreMarkedRatherThanDropped() {
        val vm = OpeningsViewModel()
        vm.addAccount("BANK")
        vm.addAccount("BANK")
        vm.addAccount("CASH")
        // The first bank added becomes the main account, and the later bank and the cash account
        // do not.
        assertEquals(listOf(true, false, false), vm.state.value.accounts.map { it.isMain })
        vm.updateAccount(1, vm.state.value.accounts[1].copy(isMain = true, opening = "-300"))
        // Marking another account as main clears the flag on the first, so only one is main at a
        // time.
        assertEquals(listOf(false, true, false), vm.state.value.accounts.map { it.isMain })
        assertEquals("-300", vm.state.value.accounts[1].opening)
        vm.updateAccount(2, vm.state.value.accounts[2].copy(opening = "-1"))   // only a bank keeps a minus
        assertEquals("1", vm.state.value.accounts[2].opening)

        // The unsaved cash row (no id) is removed outright, leaving two rows.
        vm.removeAccount(2)
        assertEquals(2, vm.state.value.accounts.size)
        val saved = OpeningsUiState(accounts = listOf(OpeningAccountInput(id = "a1", opening = "500"), OpeningAccountInput(opening = "70")),
            stock = "200", customers = listOf(OpeningPartyInput(amount = "100")), suppliers = listOf(OpeningPartyInput(amount = "300")))
        // Capital is 500 + 70 from the accounts, plus 200 of stock, plus 100 from customers, minus
        // 300 to suppliers, which gives 570.
        assertEquals(570.0, saved.capital, 0.0)
        // Rows marked remove drop out of capital. That leaves 200 + 100 − 300 = 0.
        assertEquals(0.0, saved.copy(accounts = saved.accounts.map { it.copy(remove = true) }).capital, 0.0)
    }
}
