/*
 * Checks the expenses view model against a backend with no categories and no entries, and checks
 * how the screen formats a saved amount. Two saves under the same account must make only one
 * category and trim the payee. They must also leave credit_ledger out for cash paid from the
 * drawer but set it for UPI. Each save's callback must run once.
 */
package com.galdavio.pos.ui.expenses

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.galdavio.pos.ui.books.KnownComponentActivity
import com.galdavio.pos.ui.books.settle
import com.galdavio.pos.ui.books.signedIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Recording and listing expenses through the view model against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExpensesJobsTest {
    @get:Rule(order = 0) val known = KnownComponentActivity()
    @get:Rule(order = 1) val compose = createComposeRule()
    /**
     * Both paths start empty, so the category count after the saves shows exactly how many were
     * created.
     */
    private val backend = signedIn("""{"expenses/categories/": [], "expenses/entries/": []}""")

    @After fun close() = backend.close()

    @Test fun expenseIsRecordedUnderItsAccountsCategoryWhichIsMadeOnce() {
        val vm = ExpensesViewModel()
        var closed = 0
        // The callback counts closings, and the payee's surrounding spaces are there to show the
        // trim in the stored entry.
        vm.save("L5", "Shop rent", "12000.00", "CASH_DRAWER", "L1", " Mr Rao ", "2025-06-01", "", { closed++ })
        assertEquals("Expense saved.", settle({ vm.message }) { it != null })
        settle({ vm.rows }) { it.size == 1 }
        vm.save("L5", "Shop rent", "500.00", "UPI", "L1", "", "2025-06-02", "late fee", { closed++ })
        settle({ vm.rows }) { it.size == 2 }
        assertEquals(2, closed)

        // One category for the account, made on the first save and found by name on the second.
        assertEquals(1, backend["expenses/categories/"]!!.asJsonArray.size())
        // Destructured in save order: the first entry is the drawer payment, the second the UPI
        // one.
        val (cash, upi) = backend["expenses/entries/"]!!.asJsonArray.map { it.asJsonObject }
        assertEquals("Mr Rao", cash["paid_to"].asString)
        // Cash from the drawer names no ledger it was paid from; other modes do.
        assertFalse(cash.has("credit_ledger"))
        assertEquals("L1", upi["credit_ledger"].asString)
        assertEquals(cash["category"], upi["category"])
    }

    @Test fun eachListedExpenseShowsHowMuchItWas() {
        val vm = ExpensesViewModel()
        vm.save("L5", "Shop rent", "12000.00", "CASH_DRAWER", "L1", "", "2025-06-01", "", {})
        settle({ vm.rows }) { it.size == 1 }
        compose.setContent { ExpensesScreen(onBack = {}, viewModel = vm) }
        // The saved 12000.00 must appear with the rupee sign and a thousands comma.
        compose.waitUntil(60_000) { compose.onAllNodesWithText("₹ 12,000.00").fetchSemanticsNodes().isNotEmpty() }
    }
}
