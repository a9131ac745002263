/*
 * Drives BillingViewModel checkouts against an in-process HTTP server whose replies each test
 * queues per path, then checks which state field the view model put each reply in. The server
 * records every POST as its path plus body, so a test can check both the UI state and what was
 * sent. Each test queues replies before the action that uses them, waits with settle until
 * checkout has finished, and reads uiState. setUp must point ApiClient at the server before the
 * view model exists, and it leaves a bill with one line ready to pay. tearDown ends the view model
 * before the server and database close.
 */
package com.galdavio.pos.ui.billing

import android.app.Application
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.RawPaymentInput
import com.galdavio.pos.data.remote.InvoiceResponse
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.ui.books.end
import com.galdavio.pos.ui.books.settle
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import kotlin.reflect.typeOf
import stubs.backend.Shapes
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** How checkout routes what the server answers; a server that answers each path from a queue. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CheckoutRulesTest {
    /**
     * Replies waiting per request path (after the API prefix), used first in, first out; a path
     * with nothing queued gets 200 with an empty object.
     */
    private val answers = mutableMapOf<String, ArrayDeque<Pair<Int, String>>>()
    private val posted = mutableListOf<String>()
    /**
     * Binding to port 0 lets the system pick a free port, which setUp reads back from
     * server.address to build the base URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path.removePrefix("/api/v1/")
            // Only POSTs are logged, as "path body"; the tests read the newest entry to see what
            // checkout sent last.
            if (ex.requestMethod == "POST") posted += path + " " + ex.requestBody.readBytes().decodeToString()
            // For example, after rule and then answer on the invoices path, the first POST there
            // gets the 400 and the second gets the 201.
            val (code, body) = answers[path]?.removeFirstOrNull() ?: (200 to "{}")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val db = openDb()
    private lateinit var vm: BillingViewModel
    /**
     * Read fresh on each access, so a test always sees the view model's latest state.
     */
    private val state get() = vm.uiState.value

    private fun answer(path: String, code: Int, body: String) = answers.getOrPut(path) { ArrayDeque() }.add(code to body)
    /**
     * Every business rule comes back as a 400 on the invoices path, with the message in detail and
     * the rule in code; the tests check that the view model shows detail where that code belongs.
     */
    private fun rule(code: String, detail: String) = answer("sales/invoices/", 400, """{"detail": "$detail", "code": "$code"}""")
    /** An invoice as the server sends it: [json] with every other field at its default (the stand-in's filler). */
    private fun full(json: String) = Shapes.reply(JsonParser.parseString(json), listOf(typeOf<InvoiceResponse>()), emptyMap()).toString()
    /**
     * A minimal created invoice whose grand_total of 10 matches what pay() tenders; tests check
     * its invoice_number once a sale completes.
     */
    private val invoice = full("""{"id": "i1", "invoice_number": "INV-1", "invoice_date": "2026-12-16", "doc_type": "TAX_INVOICE", "grand_total": 10}""")

    @Before fun setUp() {
        ApiClient.init(RuntimeEnvironment.getApplication())
        // Set before the view model is built, so its calls go to this server.
        ApiClient.setBaseUrl("http://127.0.0.1:${server.address.port}/")
        runBlocking {
            db.productCacheDao().upsertAll(listOf(tea))
            db.partyCacheDao().upsertAll(listOf(PartyCacheEntity("p1", "Asha")))
        }
        vm = BillingViewModel(db)
        // Waits for the view model's first tab, then adds one product and waits for its line, so
        // each test starts with a bill it can pay.
        settle({ state.activeTab }) { it != null }
        vm.onProductClick(tea)
        settle({ state.activeTab!!.items }) { it.isNotEmpty() }
    }

    /**
     * The view model's work ends first, so it can't reach a stopped server or a closed database;
     * the DeviceBranch values are reset because they outlive a single test.
     */
    @After fun tearDown() { vm.end(); server.stop(0); db.close(); DeviceBranch.counterId = null; DeviceBranch.takesBills = true }

    /**
     * One cash payment of 10 against a due of 10.
     */
    private fun pay() = vm.checkout(listOf(RawPaymentInput("CASH", 10.0)), 10.0, null)
    /**
     * Returns the state once checkout stops running, whatever the outcome.
     */
    private fun settled() = settle({ state }) { !it.isCheckingOut }

    @Test fun businessRulesStopTheSaleAndEachHasItsFix() {
        rule("DAY_CLOSED", "The day is closed.")
        pay()
        // Each pay uses up one queued reply: this first POST takes the day-closed reply, and the
        // sale stops with its detail as the error.
        assertEquals("The day is closed.", settled().errorMessage)

        rule("B2C_LARGE_NEEDS_CUSTOMER", "Bills over 2 lakh need the customer.")
        answer("sales/invoices/", 201, invoice)
        pay()
        // This rule opens the identity prompt instead, with the detail as its message; the 201
        // stays queued for the resumed checkout.
        assertEquals("Bills over 2 lakh need the customer.", settled().identityPrompt?.second)
        vm.setParty(PartyCacheEntity("p1", "Asha"))
        settle({ state.activeTab!!.tab.partyId }) { it == "p1" }
        vm.resumeCheckout(null)
        // Resuming posts again after the party is set, and this time it takes the 201.
        assertEquals("INV-1", settle({ state.lastCompletedInvoice }) { it != null }!!.invoiceNumber)
        assertTrue(posted.last().contains("\"party_id\":\"p1\""))
        // The completed bill is cleared: one tab remains and it has no lines.
        assertEquals(1, settle({ state.tabs }) { t -> t.none { it.items.isNotEmpty() } }.size)
    }

    @Test fun aCreditLimitIsOverriddenWithAManagersPin() {
        rule("CREDIT_LIMIT_EXCEEDED", "Over the credit limit.")
        answer("tenants/users/verify-pin/", 200, """{"id": "9", "username": "boss", "approval_id": "A9"}""")
        answer("sales/invoices/", 201, invoice)
        pay()
        // A credit-limit code goes to creditLimitError, not to the general error.
        assertEquals("Over the credit limit.", settled().creditLimitError)
        vm.askCreditOverride()
        assertEquals(ManagerPinPurpose.CREDIT_OVERRIDE, state.managerPinPurpose)
        assertTrue(runBlocking { vm.approveWithPin("1234") })
        settle({ state.lastCompletedInvoice }) { it != null }
        // The last POST must be the invoice, sent after the PIN check, and it carries the approval
        // id that check returned.
        assertTrue(posted.last(), posted.last().startsWith("sales/invoices/") && posted.last().contains("\"approval_id\":\"A9\""))
    }

    @Test fun aPriceOverrideWaitsForTheManagersPinOnThatLine() {
        vm.selectItem(0)
        vm.keypadApply(com.galdavio.pos.ui.components.KeypadMode.PRICE, 8.0)
        // A price changed on the keypad marks the line as price-locked, and checkout then asks for
        // approval.
        settle({ state.activeTab!!.items.single().priceLocked }) { it }
        answer("tenants/users/verify-pin/", 200, """{"id": "9", "username": "boss", "approval_id": "A7"}""")
        answer("sales/invoices/", 201, invoice)
        pay()
        assertEquals(ManagerPinPurpose.LINE_APPROVALS, settled().managerPinPurpose)
        // Nothing has reached any sales path yet: the PIN dialog comes before the invoice is
        // posted.
        assertTrue(state.showManagerPinDialog && posted.none { it.startsWith("sales/") })
        assertTrue(runBlocking { vm.approveWithPin("1234") })
        settle({ state.lastCompletedInvoice }) { it != null }
        assertTrue(posted.last().contains("\"approval_id\":\"A7\""))
    }

    @Test fun aServerFailureOrNoNetworkKeepsTheBill() {
        answer("sales/invoices/", 503, "")
        pay()
        // A 503 with no body becomes a payment-sheet message, not a business rule.
        assertTrue(settled().paymentSheetError!!.startsWith("The server isn't answering"))
        // With the server stopped, the next POST can't connect, which the view model reports as no
        // internet, and the bill still has its lines.
        server.stop(0)
        pay()
        assertTrue(settle({ state }) { !it.isCheckingOut && it.paymentSheetError!!.startsWith("No internet") }.activeTab!!.items.isNotEmpty())
    }

    @Test fun aCounterBillingElsewhereOpensTheCounterProblemAtSessionStart() {
        DeviceBranch.init(RuntimeEnvironment.getApplication())
        DeviceBranch.counterId = "c1"
        DeviceBranch.takesBills = false                      // a reports-only device claims nothing
        vm.refreshSession()
        // Waits for the session check to finish before looking for a claim request, so a missing
        // claim means none was made.
        settle({ state.shiftState }) { it != ShiftState.CHECKING }
        assertTrue(posted.none { it.startsWith("tenants/counters/claim/") })
        DeviceBranch.takesBills = true
        // The second refresh claims the counter, and the 409 with code COUNTER_BUSY comes out
        // through counterProblem.
        answer("tenants/counters/claim/", 409, """{"detail": "Counter 1 is billing on another device.", "code": "COUNTER_BUSY"}""")
        vm.refreshSession()
        assertEquals("COUNTER_BUSY", settle({ vm.counterProblem.value }) { it != null }!!.code)
        // The claim carries the configured counter id.
        assertTrue(posted.last { it.startsWith("tenants/counters/claim/") }.contains("\"counter_id\":\"c1\""))
    }
}
