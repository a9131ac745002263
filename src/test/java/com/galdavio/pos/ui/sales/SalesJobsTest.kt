/*
 * Exercises the Bills tab through BillingViewModel over an in-memory database holding a cached tea
 * product and a seeded Backend with three invoices. Some tests drive SalesLedgerScreen in a
 * launched activity; others call the view model directly after bill forces a sync. Results are
 * checked against the UI state, the intents Robolectric records and the text the backend stored.
 * close stops the view model before the session, backend and database are torn down.
 */
package com.galdavio.pos.ui.sales

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.galdavio.pos.data.local.entities.InvoiceEntity
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.CreditNoteLine
import com.galdavio.pos.ui.billing.BillingViewModel
import com.galdavio.pos.ui.billing.billEstimate
import com.galdavio.pos.ui.billing.openDb
import com.galdavio.pos.ui.billing.tea
import com.galdavio.pos.ui.books.end
import com.galdavio.pos.ui.books.settle
import com.galdavio.pos.ui.books.signedIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Bills tab's jobs, through its screen or the view model it drives, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h800dp")
class SalesJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = signedIn(
        """{
        "catalog/products/export_cache/": {"count": 1, "products": [{"id": "tea", "name": "Tea", "retail_selling_price": 10}]},
        "sales/invoices/": [
          {"id": "5", "invoice_number": "INV-5", "invoice_date": "2026-12-01", "doc_type": "TAX_INVOICE", "party_name": "Asha",
           "party_phone": "9876543210", "subtotal": 30, "grand_total": 30, "payments": [{"payment_mode": "CASH", "amount": 30}],
           "items": [{"id": "51", "product": "tea", "product_name": "Tea", "quantity": 3, "unit_price": 10, "total_amount": 30}]},
          {"id": "6", "invoice_number": "EST-6", "invoice_date": "2026-12-02", "doc_type": "ESTIMATE", "grand_total": 20,
           "items": [{"id": "61", "product": "tea", "product_name": "Tea", "quantity": 2, "unit_price": 10, "total_amount": 20}]},
          {"id": "7", "invoice_number": "INV-7", "invoice_date": "2026-12-03", "doc_type": "TAX_INVOICE", "party_name": "Ravi", "grand_total": 50}
        ],
        "sales/invoices/5/share/": {"url": "https://bills.example/5", "text": "Your bill INV-5: https://bills.example/5"},
        "sales/invoices/7/cancel/": {"can_cancel": false, "problems": ["INV-7 is on trip T-1."]}
        }""",
    )
    /**
     * The cached tea product is what the exchange and estimate tests sell.
     */
    private val db = openDb().also { runBlocking { it.productCacheDao().upsertAll(listOf(tea)) } }
    private val vm = BillingViewModel(db)

    @After fun close() {
        vm.end()
        ApiClient.clearSession()
        backend.close()
        db.close()
    }

    /**
     * Forces a sync and waits for all three seeded invoices before picking one by number.
     */
    private fun bill(number: String): InvoiceEntity {
        vm.syncInvoices(forceRefresh = true)
        return settle({ vm.allInvoices.value }) { it.size == 3 }.single { it.invoiceNumber == number }
    }

    /** The Bills tab as the bottom bar shows it; it syncs when it opens. */
    private fun openTab() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { SalesLedgerScreen(vm, {}) } }
        // The tab syncs on opening, so the list is ready once all three invoices are there.
        settle({ vm.allInvoices.value }) { it.size == 3 }
    }

    /**
     * Pops the next activity the app started.
     */
    private fun started(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test fun billsAreSearchedOpenedAndSent() {
        openTab()
        // The search matches the customer, so the other customer's bill drops out of the list.
        compose.onNodeWithText("Search bill no. or customer").performTextInput("asha")
        compose.onNodeWithText("INV-7").assertDoesNotExist()
        compose.onNodeWithText("INV-5").performClick()
        compose.onNodeWithText("Tea").assertExists()
        compose.onNodeWithText("Total").assertExists()
        compose.onNodeWithText("WhatsApp").performClick()
        // The WhatsApp intent targets the bill's party phone with the country code in front; only
        // the part before the query is compared.
        assertEquals("https://wa.me/919876543210", started().data.toString().substringBefore('?'))
        compose.onNodeWithText("Send Link").performClick()
        // The share goes out as a chooser, with the text inside its EXTRA_INTENT.
        val link = settle({ shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() }) { it != null }
        assertEquals("Your bill INV-5: https://bills.example/5",
            (link.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun aBillIsCancelledWithAManagersPinUnlessTheServerRefuses() {
        vm.askCancelBill(bill("INV-5"))
        assertTrue(vm.uiState.value.showManagerPinDialog)
        // For INV-5 the PIN is accepted and the cancel goes through with an approval_id in the
        // posted body.
        assertTrue(runBlocking { vm.verifyManagerPin("4321") })
        vm.onManagerPinSuccess()
        settle({ vm.allInvoices.value.single { it.id == "5" }.status }) { it == "CANCELLED" }
        assertTrue(backend.text("sales/invoices/").contains("\"approval_id\":"))

        vm.askCancelBill(bill("INV-7"))
        // The same PIN fails here because the cancel path answers can_cancel false. Its problem
        // becomes the PIN error, and the bill stays COMPLETED.
        assertFalse(runBlocking { vm.verifyManagerPin("4321") })
        assertEquals("INV-7 is on trip T-1.", vm.uiState.value.pinErrorMessage)
        assertEquals("COMPLETED", vm.allInvoices.value.single { it.id == "7" }.status)
    }

    @Test fun aReturnWithinWhatWasSoldMakesACreditNote() {
        vm.openSalesReturnDialog(bill("INV-5"))
        // Three were sold, so three can come back.
        assertEquals(3.0, vm.uiState.value.returnLines.single().remaining, 0.0)
        // Asking for 4 is refused with a message before anything is posted.
        vm.processSalesReturn("5", "Damaged", "CASH", mapOf("51" to 4.0), "")
        assertEquals("Only 3 of Tea can come back.", vm.uiState.value.returnError)
        // The note is joined to the reason as "Damaged: torn pack".
        vm.processSalesReturn("5", "Damaged", "CASH", mapOf("51" to 1.0), "torn pack")
        val s = settle({ vm.uiState.value }) { it.lastCreditNote != null }
        assertFalse(s.showSalesReturnDialog)
        assertEquals(listOf(CreditNoteLine("Tea", 1.0, 10.0)), s.lastCreditNoteLines)
        assertTrue(backend.text("sales/invoices/").contains("\"reason\":\"Damaged: torn pack\""))
    }

    @Test fun anExchangeTakesItemsBackAndGivesOthers() {
        vm.openExchange(bill("INV-5"))
        assertEquals(listOf("51"), vm.uiState.value.exchangeLines.map { it.invoiceItemId })
        var done: Pair<String?, String?>? = null
        vm.exchange(mapOf("51" to 1.0), listOf(tea to 1.0), "CASH") { id, error -> done = id to error }
        assertEquals("INV-5" to null, settle({ done }) { it != null })
        // exchangeFor is cleared once the exchange succeeds.
        assertNull(vm.uiState.value.exchangeFor)
        assertTrue(backend.text("sales/invoices/").contains("\"returns\":[{\"invoice_item_id\":\"51\",\"quantity\":1.0}]"))
    }

    @Test fun anEstimateIsBilledOnTheSellTab() {
        // The estimate opens a sell tab titled after its number and holding its two teas.
        vm.billEstimate(bill("EST-6"))
        val tab = settle({ vm.uiState.value.activeTab }) { it?.tab?.title == "From EST-6" && it.items.isNotEmpty() }!!
        assertEquals(listOf("Tea" to 2.0), tab.items.map { it.productName to it.quantity })
    }

    @Test fun pickedBillsGoOnANewTrip() {
        openTab()
        // A long press starts picking, and a tap then adds INV-7; the posted ids list 7 before 5.
        compose.onNodeWithText("INV-5").performTouchInput { longClick() }
        compose.onNodeWithText("INV-7").performClick()
        compose.onNodeWithText("Put on a trip").performClick()
        compose.onNodeWithText("Route (optional)").performTextInput("North")
        compose.onNodeWithText("Put on trip").performClick()
        // backend.text reads "null" until a trip is stored.
        val trips = settle({ backend.text("distribution/trips/") }) { it != "null" }
        assertTrue(trips, trips.contains("\"invoice_ids\":[\"7\",\"5\"]") && trips.contains("\"route\":\"North\""))
    }
}
