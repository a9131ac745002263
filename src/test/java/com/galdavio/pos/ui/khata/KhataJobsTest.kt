/*
 * Drives KhataViewModel the way its screen would, against a Backend loaded from khata-seed.json,
 * where party 40 is Ravi Traders and party 41 is Mehta Supplies. start logs in as owner through
 * ApiClient, saves the session and gives the model a fresh in-memory Room database. Every action
 * changes vm.state asynchronously, and each test polls st with settle until a field shows the
 * outcome. stored, and direct reads of backend routes, show what the model actually posted.
 */
package com.galdavio.pos.ui.khata

import android.app.Application
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.LoginRequest
import com.galdavio.pos.ui.books.end
import com.galdavio.pos.ui.books.settle
import com.galdavio.pos.ui.components.PeriodPreset
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.Backend

/** The Customers & suppliers jobs through KhataViewModel, as the screen drives it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KhataJobsTest {
    private lateinit var backend: Backend
    private lateinit var db: PosDatabase
    private lateinit var vm: KhataViewModel
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read returns the latest state value rather than a copy taken earlier.
     */
    private val st get() = vm.state.value

    @Before fun start() {
        backend = Backend(File("src/test/resources/khata-seed.json"))
        // ApiClient is initialised before the base URL is pointed at the backend. body()!! throws,
        // and stops the setup, if the login fails.
        ApiClient.init(app)
        ApiClient.setBaseUrl(backend.url)
        val t = runBlocking { ApiClient.service.login(LoginRequest("owner", "owner123")).body()!! }
        ApiClient.saveSession(t.access, t.refresh, "owner")
        // allowMainThreadQueries lets DAO calls made on the test thread go through.
        db = Room.inMemoryDatabaseBuilder(app, PosDatabase::class.java).allowMainThreadQueries().build()
        vm = KhataViewModel(db)
    }

    @After fun stop() {
        // The model is ended before its database closes. Closing the backend is wrapped in
        // runCatching because one test has already closed it.
        vm.end()
        db.close()
        runCatching { backend.close() }
    }

    /** The party [id] as the stand-in holds it, with what was last posted for it merged in. */
    private fun stored(id: String): JsonObject =
        (backend["parties/parties/"] as JsonArray).map { it.asJsonObject }.first { it["id"].asString == id }

    /**
     * Waits for a page belonging to this id with loading finished, so a page left over from an
     * earlier party, or one still refreshing, is not returned.
     */
    private fun open(id: String = "40"): PartyPage {
        vm.pickParty(id)
        return settle({ st.page }) { it != null && it.party.id == id && !st.loading }!!
    }

    @Test fun listsPartiesWithTheirDuesToFilterAndSearch() {
        // A collector is started in the model's own scope so that parties has a subscriber while
        // refreshList runs.
        vm.viewModelScope.launch { vm.parties.collect {} }
        vm.refreshList()
        // Waits for both seeded parties, with the first one's balance at 1200.
        val all = settle({ vm.parties.value }) { l -> l.size == 2 && l.first().currentBalance == 1200.0 }
        assertEquals(listOf("Ravi Traders"), filterParties(all, KhataFilter.OVERDUE, "", st.dues).map { it.name })
        assertEquals(listOf("Mehta Supplies"), filterParties(all, KhataFilter.TO_PAY, "", st.dues).map { it.name })
        // The query "98111" picks out Mehta Supplies alone under ALL.
        assertEquals(listOf("Mehta Supplies"), filterParties(all, KhataFilter.ALL, "98111", st.dues).map { it.name })
    }

    @Test fun opensAStatementWithItsBillsAndItsPeriod() {
        val page = open()
        assertEquals(listOf("INV-1", "INV-2"), page.openBills.map { it.number })
        assertEquals(1200.0, page.closing!!, 0.0)
        assertEquals("rc9", vm.billwise!!.advances!!.single().sourceId)
        // A custom period waits for both dates.
        vm.setStatementPeriod(PeriodPreset.CUSTOM, "2026-04-01", "")
        assertFalse(st.statementLoading)
        // Once both dates are given, statementLoading turns true at once; after it settles, the
        // period ends on the 30th and the statement shows one entry.
        vm.setStatementPeriod(PeriodPreset.CUSTOM, "2026-04-01", "2026-04-30")
        assertTrue(st.statementLoading)
        settle({ st }) { !it.statementLoading }
        assertEquals("2026-04-30", st.stTo)
        assertEquals(1, st.page!!.entries.size)
    }

    @Test fun receivesBillWiseByChequeWithTdsAndPaysASupplier() {
        open()
        vm.showMoneyDialog(true)
        // The cheque number is padded with spaces and is posted trimmed as receipt_number
        // "004512". The bill amounts, 700.00 + 300.00, add up to the 1000 received.
        vm.recordMoney("1000", "CHEQUE", "May dues", tds = "20", chequeNo = " 004512 ",
            billAmounts = mapOf("inv1" to "700.00", "inv2" to "300.00"))
        assertEquals("Received ₹ 1,000.00 from Ravi Traders.", settle({ st.notice }) { it != null })
        // A successful save closes the money dialog.
        assertFalse(st.showMoney)
        val sent = stored("40")
        assertEquals("004512", sent["receipt_number"].asString)
        assertEquals("20", sent["tds_amount"].asString)
        assertEquals("300.00", sent["bill_amounts"].asJsonObject["inv2"].asString)

        open("41")
        vm.recordMoney("800", "CASH", "")
        assertEquals("Paid ₹ 800.00 to Mehta Supplies.", settle({ st.notice }) { it?.startsWith("Paid") == true })
        // The supplier payment passes no tds, and it is posted as "0".
        assertEquals("0", stored("41")["tds_amount"].asString)
    }

    @Test fun setsLeftoverCreditsAndAnAdvanceAgainstBills() {
        open()
        vm.applyCredits()
        assertEquals("Set ₹ 300.00 against 1 bill.", settle({ st.notice }) { it != null })
        val advance = vm.billwise!!.advances!!.single()
        // advanceFor is set before the adjustment, as the screen's dialog would set it, and is
        // cleared to null once the adjustment succeeds.
        vm.advanceFor = advance
        vm.adjustAdvance(advance, mapOf("inv1" to "300.00"))
        assertEquals("Put ₹ 300.00 against the bills.", settle({ st.notice }) { it?.startsWith("Put") == true })
        assertNull(vm.advanceFor)
        // The posted source_id is the advance's sourceId, rc9.
        assertEquals("rc9", backend["parties/parties/40/adjust_advance/"]!!.asJsonObject["source_id"].asString)
    }

    @Test fun sendsAWhatsAppReminderWithAPayLink() {
        open()
        // The lambda is the fallback that opens a link; it throws, so the test fails if the model
        // falls back instead of sending directly.
        vm.remind { error("the direct send worked; no link to open") }
        assertEquals("Reminder sent on WhatsApp with a pay link.", settle({ st.notice }) { it != null })
    }

    @Test fun opensThePrintableStatementForThePeriodShown() {
        open()
        vm.openPrintPage(app)
        val started = settle({ shadowOf(app).nextStartedActivity }) { it != null }
        // The opened URL ends with the party's print path. The path requested from
        // tenants/print-link carries the statement period currently shown.
        assertTrue(started.dataString!!.endsWith("/print/st-40"))
        assertEquals("/app/statements/party/40/print/?from=${st.stFrom}&to=${st.stTo}",
            backend["tenants/print-link/"]!!.asJsonObject["path"].asString)
    }

    @Test fun addsAPartyThenEditsOne() {
        vm.startAdd()
        // Adding sends the full field map; the edit further down sends only the phone, and the
        // stored party 40 shows the new number.
        vm.saveParty(mapOf("name" to "Kiran Stores", "party_type" to "CUSTOMER", "phone" to "9822222222"))
        settle({ st.notice }) { it == "Saved." }
        assertFalse(st.adding)
        assertEquals("Kiran Stores", (backend["parties/parties/"] as JsonArray).last().asJsonObject["name"].asString)
        settle({ st }) { !it.loading } // the new party opens first

        open()
        vm.startEdit()
        vm.saveParty(mapOf("phone" to "9899999999"))
        settle({ st.notice }) { it == "Saved." }
        assertNull(st.editing)
        assertEquals("9899999999", stored("40")["phone"].asString)
    }

    @Test fun serverAndNetworkFailuresShowAndKeepTheDialogOpen() {
        // Party 999 is not in the seed, so the error reads "Not found." and no page opens.
        vm.pickParty("999")
        assertEquals("Not found.", settle({ st.error }) { it != null })
        assertNull(st.page)

        open()
        vm.showMoneyDialog(true)
        // Closing the backend before recordMoney makes the call fail on the network. The dialog
        // must stay open, with saving back to false.
        backend.close()
        vm.recordMoney("100", "CASH", "")
        assertEquals("Can't reach the server — nothing was recorded.", settle({ st.error }) { it != null })
        assertTrue(st.showMoney)
        assertFalse(st.saving)
    }

    @Test fun errorTextReadsTheDetailThenTheFirstFieldThenTheCode() {
        // Worked cases: a detail field wins; failing that, the first field's first message is
        // shown as "field: message"; for a body that is not JSON, the status code is used.
        assertEquals("Credit limit crossed", vm.errorText("""{"detail": "Credit limit crossed"}""", 400))
        assertEquals("phone: Enter a valid number.", vm.errorText("""{"phone": ["Enter a valid number."]}""", 400))
        assertEquals("Request failed (502).", vm.errorText("<html>Bad gateway</html>", 502))
    }
}
