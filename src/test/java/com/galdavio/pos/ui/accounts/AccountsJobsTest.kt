/*
 * Runs each Accounts job through its view model against a Backend seeded from accounts-seed.json,
 * with the owner signed in before every test. View model calls return at once and their answers
 * arrive later, so each step is followed by until, which waits for the state to show the result.
 * Assertions read the requests the Backend kept, through stored for a list and doc for a single
 * object. file() fakes picked files through the content resolver, and export jobs are caught as
 * activities started on a Robolectric activity.
 */
package com.galdavio.pos.ui.accounts

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.LoginRequest
import com.galdavio.pos.data.remote.NumberSeriesRequest
import com.galdavio.pos.ui.books.settle
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.Backend

/** Each job of the Accounts screens through its view model, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountsJobsTest {
    private lateinit var backend: Backend
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Every view model call needs this session; the tokens come from a real login against the new
     * Backend.
     */
    @Before fun signIn() {
        backend = Backend(File("src/test/resources/accounts-seed.json"))
        ApiClient.init(app)
        ApiClient.setBaseUrl(backend.url)
        val t = runBlocking { ApiClient.service.login(LoginRequest("owner", "owner123")).body()!! }
        // The tokens are saved before the FileProvider cache is reset, so the session is in place
        // before any export runs.
        ApiClient.saveSession(t.access, t.refresh, "owner")
        // FileProvider keeps the folders of the first app it served; each test's app has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @After fun stop() = backend.close()

    /** Runs the main looper until [done] holds: the answers come back on OkHttp's threads. */
    private fun until(done: () -> Boolean) { settle(done) { it } }

    /** A picked file: the content resolver hands out [text] for it. */
    private fun file(name: String, text: String): Uri = Uri.parse("content://files/$name").also {
        // Each call registers a new stream under its own URI, so one test can import an empty file
        // and a real one one after the other.
        shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(text.toByteArray()))
    }

    /**
     * The cast throws if the path holds no list, for example when nothing was posted to it.
     */
    private fun stored(path: String) = backend[path] as JsonArray
    /**
     * For paths whose last request is kept as one object; the cast fails on a list or a missing
     * entry.
     */
    private fun doc(path: String) = backend[path] as JsonObject

    @Test fun reportsOfThePeriodAndTheBooksCheck() {
        val vm = AccountsViewModel()
        vm.open()
        // open() loads the trial balance first; later reports load only when their tab is
        // selected.
        until { vm.state.value.trialBalance != null }
        assertEquals(listOf("Bank Accounts", "Capital Account"), vm.state.value.trialBalance!!.groups.map { it.group })
        // The closing stock is set before the Profit & Loss tab is opened, so the report that
        // loads includes it.
        vm.setClosingStock("20000")
        vm.selectTab(AccountsTab.PROFIT_LOSS)
        until { vm.state.value.profitLoss != null }
        assertEquals(28000.0, vm.state.value.profitLoss!!.netProfit, 0.0)
        vm.selectTab(AccountsTab.BALANCE_SHEET)
        until { vm.state.value.balanceSheet != null }
        assertTrue(vm.state.value.balanceSheet!!.balanced)
        vm.selectTab(AccountsTab.DAY_BOOK)
        until { vm.state.value.dayBook != null }
        assertEquals(listOf("PV-1"), vm.state.value.dayBook!!.vouchers.map { it.number })
        vm.selectTab(AccountsTab.AGING)
        until { vm.state.value.aging != null }
        assertEquals(7000.0, vm.state.value.aging!!.totals.total, 0.0)

        val check = BooksCheckViewModel()
        check.load()
        until { check.checks != null }
        // The books check returns two checks, and the seed makes the first pass and the second
        // fail.
        assertEquals(listOf(true, false), check.checks!!.map { it.ok })
    }

    @Test fun manualVoucherApprovedByTheOwnerThenChangedAndReversed() {
        val vm = AccountsViewModel()
        // Two balanced lines, debit rent and credit hdfc for 12000 each. Approving with the owner
        // PIN posts the voucher with an approval_id.
        vm.showVoucherForm(true)
        vm.updateVoucherLine(0, VoucherLineInput("rent", debit = "12000"))
        vm.updateVoucherLine(1, VoucherLineInput("hdfc", credit = "12000"))
        vm.setVoucherNarration("May rent")
        vm.approveWithOwnerPin("4321")
        until { vm.state.value.message?.startsWith("Posted") == true }
        // Later assertions read this same object again without fetching it anew, so they expect
        // each edit and reversal to update it in place.
        val posted = stored("accounting/vouchers/").last().asJsonObject
        assertTrue(posted.has("approval_id"))
        assertEquals("PAYMENT", posted["voucher_type"].asString)
        assertEquals(2, posted["lines"].asJsonArray.size())

        val id = posted["id"].asString
        vm.openVoucher(id)
        until { vm.state.value.voucherDetail != null }
        vm.editVoucher(vm.state.value.voucherDetail!!)
        vm.updateVoucherLine(0, VoucherLineInput("rent", debit = "11000"))
        vm.updateVoucherLine(1, VoucherLineInput("hdfc", credit = "11000"))
        // The reason is given with spaces around it, and the assertion below expects it stored
        // trimmed.
        vm.setVoucherReason(" Wrong amount ")
        vm.postVoucher()
        until { vm.state.value.message?.contains("changed") == true }
        assertEquals("Wrong amount", posted["reason"].asString)
        assertEquals("11000", posted["lines"].asJsonArray[0].asJsonObject["debit"].asString)

        vm.reverseVoucher(id, "PV-2", "Paid twice")
        until { vm.state.value.message?.startsWith("PV-2 reversed") == true }
        assertEquals("Paid twice", posted["reason"].asString)
        // "999" is not in the seed, so the reversal fails and the server's "Not found." becomes
        // the error text.
        vm.reverseVoucher("999", "PV-9", "No such entry")
        until { vm.state.value.error != null }
        assertEquals("Not found.", vm.state.value.error)
    }

    @Test fun ledgerInANewGroupOpeningStatementLockAndExport() {
        val vm = AccountsViewModel()
        // Passing newGroup makes a group under g-exp first, then the ledger inside that group. The
        // asserts check the parent id and the ledger's group_id.
        vm.createLedger("Shop rent", "g-exp", "5000", "DR", newGroup = "Rents")
        until { vm.state.value.message == "Ledger Shop rent created." }
        val group = stored("accounting/groups/").last().asJsonObject
        assertEquals("g-exp", group["parent_id"].asString)
        assertEquals(group["id"].asString, stored("accounting/ledgers/").last().asJsonObject["group_id"].asString)

        vm.setOpening("rent", "2500", "CR")
        // Waits for both the statement and the message, since saving the opening also reloads the
        // ledger's statement.
        until { vm.state.value.statement != null && vm.state.value.message == "Opening balance saved." }
        assertEquals("2500", stored("accounting/ledgers/").first { it.asJsonObject["id"].asString == "rent" }.asJsonObject["amount"].asString)
        assertEquals(listOf("PV-1"), vm.state.value.statement!!.rows.map { it.number })

        vm.lockThrough("2025-03-31", "GST filed")
        until { vm.state.value.message?.startsWith("Books locked through") == true }
        assertEquals("2025-03-31", stored("accounting/period-locks/").last().asJsonObject["locked_through"].asString)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Downloads the CSV to cacheDir/exports under the given name, then starts a share chooser.
        vm.export(activity, "ledgers/rent/statement/?from=2025-04-01&to=2025-05-31&export=csv", "ledger-Rent.csv", "text/csv")
        until { shadowOf(activity).peekNextStartedActivity() != null }
        // The started activity is the chooser; the ACTION_SEND intent is the one inside its
        // EXTRA_INTENT.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(File(activity.cacheDir, "exports/ledger-Rent.csv").length() > 0)
    }

    @Test fun bankStatementImportedMatchedBookedAndRecordedWithThePin() {
        val vm = AccountsViewModel()
        vm.selectTab(AccountsTab.BANK)
        // Opening the Bank tab loads the statement, the reconciliation and the overview, and picks
        // hdfc as the bank ledger.
        until { vm.state.value.bank != null && vm.state.value.bankBrs != null && vm.state.value.bankOverview.isNotEmpty() }
        assertEquals("hdfc", vm.state.value.bankLedgerId)

        // An empty file must end in an error, not an import.
        vm.importBankStatement(app, file("empty.csv", ""))
        until { vm.state.value.error != null }
        assertTrue(vm.state.value.error!!.startsWith("Couldn't read that file"))
        vm.importBankStatement(app, file("may.csv", "\uFEFFdate,narration,amount\n05/05/2025,NEFT RENT MAY,-12000\n"))
        until { vm.state.value.message == "Imported 3 of 3 lines; 0 matched to your books automatically." }
        assertEquals("date,narration,amount\n05/05/2025,NEFT RENT MAY,-12000\n", doc("accounting/bank/hdfc/statement/")["content"].asString)

        // The Backend's statement has at least three lines; each one is settled in a different way
        // below.
        val (l1, l2, l3) = vm.state.value.bank!!.statementLines
        vm.openMatch(l1)
        until { vm.state.value.bankSuggestions != null }
        // The first line is matched to the only suggested voucher line, and the Backend records
        // that voucher line id.
        vm.matchBankLine(vm.state.value.bankSuggestions!!.single().voucherLineId!!)
        until { vm.state.value.message == "Matched." }
        assertEquals("vl-9", stored("accounting/bank/lines/L1/match/").single().asJsonObject["voucher_line_id"].asString)

        vm.openMatch(l2)
        // Loads party p1's open bills, then books the second line as a receipt that puts all 12000
        // on bill b1.
        vm.loadBankOpenBills("p1")
        until { vm.state.value.bankOpenBills != null && vm.state.value.bankSuggestions != null }
        vm.bookBankParty("p1", mapOf("b1" to "12000"))
        until { vm.state.value.message == "Receipt recorded." }
        assertEquals("12000", stored("accounting/bank/lines/L2/party/").single().asJsonObject["bill_amounts"].asJsonObject["b1"].asString)

        vm.openRecord(l3)
        // Records the third line against the rent ledger with the owner PIN, so an approval_id is
        // sent. bankRecording returns to null once the request completes.
        vm.recordBankLine("rent", "SMS charges", ownerPin = "4321")
        until { vm.state.value.bankRecording == null }
        val post = stored("accounting/bank/lines/L3/post/").single().asJsonObject
        assertTrue(post.has("approval_id"))
        assertEquals("rent", post["ledger_id"].asString)
    }

    @Test fun gstr2bImportedAndALineLinkedToItsBill() {
        val vm = AccountsViewModel()
        vm.selectTab(AccountsTab.GSTR2B)
        // The GST period is set before waiting, so the loaded GSTR-2B is for that month.
        vm.setGstPeriod("2025-04")
        until { vm.state.value.gstr2b != null }
        vm.importGstr2b(app, file("none.json", ""))
        until { vm.state.value.error != null }
        // A minimal 2B file is uploaded as its raw text, which the assertion below compares byte
        // for byte.
        vm.importGstr2b(app, file("2b.json", "{\"data\": {\"docdata\": {}}}"))
        until { vm.state.value.message == "GSTR-2B for 2025-04: 12 documents read, 3 new." }
        assertEquals("{\"data\": {\"docdata\": {}}}", doc("accounting/gst/2b/")["content"].asString)

        val line = vm.state.value.gstr2b!!.lines.single()
        vm.openGstLink(line)
        until { vm.state.value.gstCandidates != null }
        // Links the only 2B line to the only candidate bill, and the Backend records the purchase
        // id pi-7.
        vm.linkGstr2b(line, vm.state.value.gstCandidates!!.single().id)
        until { vm.state.value.gstLinking == null }
        assertEquals("pi-7", stored("accounting/gst/2b/lines/G1/link/").single().asJsonObject["purchase_id"].asString)
    }

    @Test fun recurringEntryAddedPostedPausedAndRemoved() {
        val vm = RecurringViewModel()
        var closed = false
        // The trailing lambda runs once the save succeeds. The test waits for it and for the list
        // to hold the new entry.
        vm.save(null, mapOf("name" to "Shop rent", "voucher_type" to "PAYMENT", "frequency" to "MONTHLY", "day" to 5,
            "next_date" to "2025-06-05", "amount" to 12000, "is_active" to true, "lines" to emptyList<Any>())) { closed = true }
        until { closed && vm.entries?.size == 1 }
        val e = vm.entries!!.single()
        vm.postNow(e)
        until { vm.message?.startsWith("Posted Shop rent") == true }
        vm.pause(e)
        // Pausing must change both the message and the entry's isActive after the list reloads.
        until { vm.message == "Shop rent paused." && vm.entries?.single()?.isActive == false }
        vm.remove(e)
        until { vm.entries?.isEmpty() == true }
    }

    @Test fun yearClosedWithPartnersSharesThenReopened() {
        val vm = YearEndViewModel()
        vm.load()
        until { vm.plan != null }
        // The year picked by default once the plan loads.
        assertEquals("2024-25", vm.selected)
        vm.shares = mapOf("cap-a" to "60", "cap-b" to "40", "cap-c" to "")
        vm.close()
        until { vm.message == "2024-25 closed." }
        // Blank and zero shares are left out of what is sent.
        assertEquals(listOf("cap-a", "cap-b"), doc("accounting/years/2024-25/close/")["shares"].asJsonArray.map { it.asJsonObject["ledger_id"].asString })
        // Reopening needs a reason, and the Backend stores it on the year's record.
        vm.reopen("Late purchase bill")
        until { vm.message?.startsWith("2024-25 reopened") == true }
        assertEquals("Late purchase bill", stored("accounting/years/").single().asJsonObject["reason"].asString)
    }

    @Test fun openingBalancesSavedWithACustomersBill() {
        val vm = OpeningsViewModel()
        vm.load()
        until { !vm.state.value.loading }
        // The opening cash comes from the seed.
        assertEquals("2000", vm.state.value.cash)
        // Takes the estimated stock value, and the assertion below expects 15000 to be sent.
        vm.useStockEstimate()
        // suppliers = false selects the customer list; the (false, 0) and (false, 0, 0) indices
        // below address customer 0 and its bill 0.
        vm.addParty(suppliers = false)
        vm.updateParty(false, 0, OpeningPartyInput(name = "Ravi", amount = "2500"))
        vm.addOpeningBill(false, 0)
        vm.updateOpeningBill(false, 0, 0, vm.state.value.customers[0].bills[0].copy(number = "OLD-1", amount = "2500"))
        var saved = false
        vm.save { saved = true }
        until { saved }
        val sent = doc("accounting/openings/")
        assertEquals("15000", sent["stock"].asString)
        // The test never sets a reference key, so "opening-1" is filled in before saving.
        assertEquals("opening-1", sent["customers"].asJsonArray[0].asJsonObject["bills"].asJsonArray[0].asJsonObject["reference_key"].asString)
    }

    @Test fun einvoicesOnlyReadyOnesExportTheAnswerIsReadAndABuyerIsFixed() {
        val vm = EInvoiceViewModel()
        vm.load()
        until { vm.state.value.rows != null }
        // Only s1 is ready, so select-all picks it alone, and toggling the unready s2 leaves the
        // selection as it was.
        vm.selectAllReady()
        assertEquals(setOf("s1"), vm.state.value.selected)
        val bad = vm.state.value.rows!!.first { it.id == "s2" }
        vm.toggle(bad)
        assertEquals(setOf("s1"), vm.state.value.selected)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        vm.export(activity)
        until { shadowOf(activity).peekNextStartedActivity() != null }
        assertTrue(vm.state.value.message!!.startsWith("Exported 1 invoice(s)."))

        // The IRN answer file is sent as its raw text, and the message reports how many IRNs were
        // saved.
        vm.uploadResult(app, file("irn.json", "{\"irn\": \"a1b2\"}"))
        until { vm.state.value.message?.endsWith("saved.") == true }
        assertEquals("1 IRN(s) saved.", vm.state.value.message)
        assertEquals("{\"irn\": \"a1b2\"}", doc("sales/einvoice/response/")["content"].asString)
        vm.generateViaApi(vm.state.value.rows!!.first { it.id == "s1" })
        until { vm.state.value.message == "IRN received for INV-21." }
        // The GSTIN is given with a leading space and in lower case. It is saved trimmed and
        // upper-cased, and its first two digits set state code 29.
        vm.saveBuyer(bad, " 29abcde1234f1z5", "12 MG Road", "Bengaluru", "560001")
        // The buyer is saved asynchronously, so the test waits until the Backend holds a record
        // for p3.
        until { backend["parties/parties/p3/"] != null }
        assertEquals("29", doc("parties/parties/p3/")["state_code"].asString)
        assertEquals("29ABCDE1234F1Z5", doc("parties/parties/p3/")["gstin"].asString)
    }

    @Test fun billNumberingSeriesChangedAndABranchGivenItsOwn() {
        val vm = NumberingViewModel()
        vm.load()
        until { !vm.state.value.loading }
        val inv = vm.state.value.series.single()
        // save suspends, so it is called under runBlocking, and null means success. The prefix
        // "GST" must reach the Backend.
        assertEquals(null, runBlocking { vm.save(NumberSeriesRequest(inv.kind, inv.docType, null, "GST", "-", "YYYY", 5, "101")) })
        assertEquals("GST", doc("tenants/numbering/")["prefix"].asString)
        // A branch series for br-2 starting at 1 is sent as a new numbering record carrying that
        // branch.
        assertEquals(null, runBlocking { vm.createBranchSeries("br-2", inv.docType, "BR", "/", "YY", 4, 1) })
        assertEquals("br-2", doc("tenants/numbering/")["branch"].asString)
        assertEquals("1", doc("tenants/numbering/")["next_number"].asString)
    }
}
