package com.galdavio.pos.ui.notes

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.LoginRequest
import com.google.gson.JsonArray
import com.google.gson.JsonObject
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
import org.robolectric.annotation.Config
import stubs.Phone
import stubs.backend.Backend

/** The credit and debit note registers as a person uses them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class NotesJobsTest {
    private lateinit var backend: Backend

    @Before fun start() {
        backend = Backend(File("src/test/resources/khata-seed.json"))
        val app = RuntimeEnvironment.getApplication()
        ApiClient.init(app)
        ApiClient.setBaseUrl(backend.url)
        val t = runBlocking { ApiClient.service.login(LoginRequest("owner", "owner123")).body()!! }
        ApiClient.saveSession(t.access, t.refresh, "owner")
        runBlocking {
            PosDatabase.getDatabase(app).partyCacheDao().upsertAll(listOf(
                PartyCacheEntity("40", "Ravi Traders", "CUSTOMER"), PartyCacheEntity("41", "Mehta Supplies", "VENDOR"),
            ))
        }
    }

    @After fun stop() = runCatching { backend.close() }.let {}

    private fun register(sales: Boolean): Phone {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { NoteRegisterScreen(sales = sales, onBack = {}) }
        return Phone(activity)
    }

    /** Waits until [text] no longer shows: the dialog showing it has closed. */
    private fun Phone.gone(text: String) {
        val end = System.currentTimeMillis() + 20_000
        while (has(text)) {
            check(System.currentTimeMillis() < end) { "\"$text\" still shows:\n${screen()}" }
            run(50)
        }
    }

    /** The bill [id] as the stand-in holds it, with the last note made against it merged in. */
    private fun bill(path: String, id: String): JsonObject =
        (backend[path] as JsonArray).map { it.asJsonObject }.first { it["id"].asString == id }

    @Test fun listsCreditNotesWithTotalsAndOpensOne() {
        val phone = register(sales = true)
        phone.waitFor("CN-1")
        assertTrue(phone.has("1 notes · before tax ₹ 100.00 · tax ₹ 18.00 · total ₹ 118.00"))
        phone.tap("CN-1")
        phone.waitFor("Torn bag")
        assertTrue(phone.has("To their account"))
        assertTrue(phone.has("Qty 2"))
    }

    @Test fun makesACreditNoteForGoodsBackCappedAtWhatIsLeft() {
        val phone = register(sales = true)
        phone.tap("New credit note")
        phone.tap("Choose customer")
        phone.tap("Ravi Traders")
        phone.waitFor("Which bill?")
        phone.tap("Which bill?")
        phone.tap("INV-1 · 10 Apr")
        phone.waitFor("up to 8 can come back")
        phone.type("Qty", "9")
        phone.type("Reason (required)", "Torn bag")
        phone.tap("Save")
        phone.gone("Goods a customer sent back")
        val sent = bill("sales/invoices/", "inv1")
        assertEquals("KHATA_CREDIT", sent["refund_mode"].asString)
        assertEquals(8.0, sent["items"].asJsonArray.single().asJsonObject["quantity"].asDouble, 0.0)
        assertEquals("it1", sent["items"].asJsonArray.single().asJsonObject["invoice_item_id"].asString)
    }

    @Test fun makesADebitNoteForAPriceCutSpreadOverTheLinesAndKeepsItOnANetworkFailure() {
        val phone = register(sales = false)
        phone.tap("New debit note")
        phone.tap("Choose supplier")
        phone.tap("Mehta Supplies")
        phone.waitFor("Which bill?")
        phone.tap("Which bill?")
        phone.tap("MS-77 · 5 Apr")
        phone.tap("What happened?")
        phone.tap("Price or value lowered")
        phone.type("Total amount off", "100")
        phone.tap("Spread ₹ 100.00")
        phone.type("Reason (required)", "Rate agreed lower")
        phone.tap("Save")
        phone.gone("Goods you sent back")
        val sent = bill("purchases/invoices/", "pi1")
        assertEquals("VALUE", sent["kind"].asString)
        assertEquals("KHATA", sent["settlement"].asString)
        assertEquals("100.00", sent["items"].asJsonArray.single().asJsonObject["amount"].asString)

        phone.tap("New debit note")
        phone.tap("Choose supplier")
        phone.tap("Mehta Supplies")
        phone.waitFor("Which bill?")
        phone.tap("Which bill?")
        phone.tap("MS-78 · 20 Apr")
        phone.type("Qty", "1")
        phone.type("Reason (required)", "Leaking")
        backend.close()
        phone.tap("Save")
        phone.waitFor("Could not reach the server")
        assertTrue(phone.has("Goods you sent back"))
    }
}
