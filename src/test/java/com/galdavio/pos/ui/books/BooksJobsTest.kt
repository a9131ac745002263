/*
 * Exercises the cheque register, the fixed-asset register and the default-account screens by
 * calling their view models against a Backend seeded per path and signed in as the owner. Each
 * test calls load, waits with settle until loading ends or a field changes, performs an action
 * with a completion callback, and checks the view model's message or error. What an action sent is
 * read back through backend.text or backend[path], so the assertions cover both screen state and
 * request bodies. The ledger seed has one bank, one cash, one party debtor and one income ledger,
 * and the bank and money filters are checked against it.
 */
package com.galdavio.pos.ui.books

import android.app.Application
import com.galdavio.pos.data.remote.CashPlaceDto
import com.galdavio.pos.data.remote.DepreciationRunDto
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Cheques, fixed assets and default accounts, each through its view model against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BooksJobsTest {
    /**
     * Each key is a request path and its value is the reply the backend starts with; signedIn adds
     * the owner user and logs in before any view model is built.
     */
    private val backend = signedIn(
        """{
        "accounting/ledgers/": [
          {"id": "L1", "name": "HDFC Current", "group_id": "G1", "group": "Bank Accounts", "nature": "ASSET"},
          {"id": "L2", "name": "Cash", "group_id": "G2", "group": "Cash-in-Hand", "nature": "ASSET"},
          {"id": "L3", "name": "Ravi", "group_id": "G3", "group": "Sundry Debtors", "nature": "ASSET", "party_id": "P1"},
          {"id": "L4", "name": "Sales", "group_id": "G4", "group": "Sales Accounts", "nature": "INCOME"}
        ],
        "accounting/cheques/": {"cheques": [{"id": "C1", "direction": "IN", "party": "Ravi", "amount": 5000,
          "number": "000123", "cheque_date": "2025-01-10", "status": "RECEIVED", "status_label": "Received"}]},
        "accounting/fixed-assets/": {"year": "2025-26", "rows": [{"id": "A1", "name": "Fridge", "status": "ACTIVE",
          "cost": 30000, "closing": 25500}]},
        "accounting/fixed-assets/depreciate/": {"lines": [{"asset": "Fridge", "amount": 4500}], "total": 4500},
        "accounting/fixed-assets/runs/": [{"id": "R1", "upto": "2025-09-30", "voucher": "JV-4", "total": 4500}],
        "accounting/cash-accounts/": {"locations": [{"branch_id": "B1", "branch": "Main"}], "counters": [], "accounts": []}
        }""",
    )

    /**
     * Closes the backend after each test, so the next test starts from its own seed.
     */
    @After fun close() = backend.close()

    @Test fun chequeIsRecordedPostDatedThenDeposited() {
        val vm = ChequesViewModel()
        vm.load()
        settle({ vm.loading }) { !it }
        // The only seeded cheque, deposited later by its id.
        val cheque = vm.register!!.cheques.single()
        // The banks offered for a deposit: active asset ledgers in a bank group, not a party's.
        assertEquals(listOf("L1"), vm.banks.map { it.id })

        var recorded: Boolean? = null
        // The callback gets true on success; the test waits for it to be set instead of assuming
        // the call has finished.
        vm.record(mapOf("direction" to "IN", "party_id" to "P1", "amount" to 900.0, "number" to "000124", "cheque_date" to "2099-01-01"), true) { recorded = it }
        assertTrue(settle({ recorded }) { it != null }!!)
        assertEquals("Post-dated cheque noted. It goes into the books when you present it.", vm.message)

        // The action name is the path segment after the cheque id, and the given text is the
        // message the view model shows once the action succeeds.
        vm.act(cheque, "deposit", "Cheque 000123 deposited.", mapOf("bank_ledger_id" to "L1"))
        settle({ vm.message }) { it == "Cheque 000123 deposited." }
        // The deposit body carries the chosen bank ledger.
        assertTrue(backend.text("accounting/cheques/C1/deposit/").contains("\"bank_ledger_id\":\"L1\""))
    }

    @Test fun depreciationIsPreviewedThenPosted() {
        val vm = FixedAssetsViewModel()
        vm.load()
        settle({ vm.loading }) { !it }
        // Cash and bank ledgers, not a party's, are what an asset is paid from or sold into.
        assertEquals(listOf("L1", "L2"), vm.money.map { it.id })
        // Preview is a suspend call that returns the seeded total without posting anything.
        val preview = runBlocking { vm.preview("2026-03-31") }!!
        assertEquals(4500.0, preview.total, 0.0)
        var posted: Boolean? = null
        // Posting reports through the callback and then through the message.
        vm.depreciate("2026-03-31") { posted = it }
        assertTrue(settle({ posted }) { it != null }!!)
        assertEquals("Depreciation posted.", vm.message)
    }

    @Test fun assetIsSoldForAnAmountOrElseScrapped_andAMissingRunCantBeTakenBack() {
        val vm = FixedAssetsViewModel()
        vm.load()
        // Waits for the register itself rather than for loading to end, then takes its only asset.
        val fridge = settle({ vm.register }) { it != null }!!.rows.single()
        // A positive amount with a receiving ledger counts as a sale.
        vm.dispose(fridge, mapOf("amount" to "1500", "ledger_id" to "L2")) {}
        settle({ vm.message }) { it == "Fridge sold." }
        settle({ vm.loading }) { !it }                              // each refresh ends first: a late one would clear the error that follows
        // An amount of zero with no ledger counts as scrapping the asset.
        vm.dispose(fridge, mapOf("amount" to "0")) {}
        settle({ vm.message }) { it == "Fridge scrapped." }
        settle({ vm.loading }) { !it }

        // R9 is not among the seeded runs, so undoing it ends in an error, not a message.
        vm.undo(DepreciationRunDto("R9", "2025-09-30", "JV-9", false, 10.0))
        assertEquals("Not found.", settle({ vm.error }) { it != null })
    }

    @Test fun ruleIsSaved_andACashPlaceSendsOnlyWhatNamesIt() {
        val vm = AccountsUsedViewModel()
        vm.load()
        settle({ vm.loading }) { !it }
        var saved: Boolean? = null
        // Saves a rule that points at the income ledger L4; a true in the callback means it
        // succeeded.
        vm.saveRule("SALES", "18", null, "L4") { saved = it }
        assertTrue(settle({ saved }) { it != null }!!)
        assertEquals("Rule saved.", vm.message)

        // A counter's cash account goes by the counter alone; a blank new name is left out.
        vm.setCash(CashPlaceDto(branchId = "B1", counterId = "K1", ledgerId = null, ledger = ""), "L2", "  ") {}
        // The seeded cash-accounts reply has no counter_id key at its top level, so this waits
        // until the recorded body is the one setCash sent.
        settle({ backend["accounting/cash-accounts/"]!!.asJsonObject.has("counter_id") }) { it }
        val sent = backend["accounting/cash-accounts/"]!!.asJsonObject
        assertEquals("K1", sent["counter_id"].asString)
        assertFalse(sent.has("branch_id") || sent.has("new_name"))
    }
}
