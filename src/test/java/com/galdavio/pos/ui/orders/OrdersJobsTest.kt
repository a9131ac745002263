/*
 * Drives OrdersViewModel against a Backend seeded through signedIn, and checks both the view
 * model's state and what the backend holds afterwards. Each test builds its own view model. Work
 * the view model runs in the background is awaited with settle, which takes a getter and a
 * predicate and returns the value that passed. Suspend calls are run directly with runBlocking.
 * Tests that read lists set openOnly to false before calling load. The backend is closed after
 * every test.
 */
package com.galdavio.pos.ui.orders

import android.app.Application
import android.content.Intent
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.ui.books.settle
import com.galdavio.pos.ui.books.signedIn
import com.galdavio.pos.ui.components.PickedLine
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Sales orders, purchase orders, challans and their bills, through OrdersViewModel against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrdersJobsTest {
    /**
     * A JSON fragment spliced into every seeded order line, so each line carries a unit, a tax
     * rate and a rate of 20; the receive test expects that 20 as the billed unit price.
     */
    private val line = """"unit_name": "pkt", "tax_rate": "5", "rate": "20""""
    /**
     * Keys are API paths and values are what those paths answer; reading backend[path] later shows
     * what the view model wrote there, such as the purchase invoice or the new challan.
     */
    private val backend = signedIn(
        """{
        "orders/sales-orders/": [{"id": "S1", "number": "SO-1", "party": "P1", "party_name": "Ravi", "status": "OPEN",
          "items": [{"id": "L1", "product": "T1", "product_name": "Tea", "quantity": "4", $line}]}],
        "orders/purchase-orders/": [{"id": "PO1", "number": "PO-1", "vendor": "V1", "vendor_name": "Kumar", "status": "DRAFT",
          "items": [{"id": "a", "product": "T1", "quantity": "10", $line}, {"id": "b", "product": "T2", "quantity": "5", $line},
                    {"id": "c", "product": "T3", "quantity": "5", $line}]}],
        "orders/challans/": [{"id": "C1", "number": "DC-1", "party": "P1", "purpose": "APPROVAL", "status": "OPEN",
          "items": [{"id": "x", "product": "T1", "quantity": "2", $line}, {"id": "y", "product": "T2", "quantity": "1", $line}]}],
        "orders/challans/approvals-due/": [{"id": "C1", "number": "DC-1"}],
        "orders/sales-orders/reserved/": {"T1": "3.5", "T2": "x"},
        "orders/purchase-orders/from-reorder/": {"vendor_name": "Kumar Traders"},
        "orders/purchase-orders/PO1/message/": {"message": "Please send 10 Tea", "phone": "9800000000"},
        "orders/challans/bill/": {"billed": [{"number": "DC-1", "invoice_number": "INV-8"}]},
        "orders/sales-orders/bill/": {"billed": [{"number": "SO-1", "invoice_number": "INV-9"}]},
        "purchases/invoices/price_history/": {"summary": {"by_supplier": [{"vendor": {"id": "V1"}, "rate": "12.50"}],
          "lowest_12m": {"rate": "11", "vendor": {"id": "V2", "name": "Mehta"}}}},
        "sales/invoices/quote/": {"totals": {"grand_total": "118.00"}, "lines": []},
        "sales/invoices/": {"invoice_number": "INV-7", "grand_total": 118.0},
        "tenants/print-link/": {"url": "/print/abc"}
        }""",
    )

    @After fun close() = backend.close()

    /**
     * Finds one seeded object by id under an array path; single throws on a missing or repeated
     * id, so a lost save fails the test with an exception rather than a null.
     */
    private fun stored(path: String, id: String) =
        backend[path]!!.asJsonArray.map { it.asJsonObject }.single { it["id"].asString == id }

    @Test fun listsOrdersChallansAndApprovalsDue() {
        val vm = OrdersViewModel()
        vm.openOnly = false
        vm.load()
        // Challans and approvals are awaited first, so the approvalsDue read below needs no wait
        // of its own.
        settle({ vm.challans }) { it.isNotEmpty() }
        settle({ vm.approvalsDue }) { it.isNotEmpty() }
        assertEquals(listOf("SO-1"), settle({ vm.salesOrders }) { it.isNotEmpty() }.map { it.number })
        assertEquals(listOf("PO-1"), settle({ vm.purchaseOrders }) { it.isNotEmpty() }.map { it.number })
        assertEquals("DC-1", vm.approvalsDue.single().number)
    }

    @Test fun salesOrderIsQuotedThenSavedThenChanged() {
        val vm = OrdersViewModel()
        // A reserved quantity that doesn't parse counts as nothing reserved.
        assertEquals(mapOf("T1" to 3.5, "T2" to 0.0), runBlocking { vm.reservedOnOrders() })
        // quoteOrder returns the quote and a problem as a pair; a good quote comes with a null
        // problem.
        val (quote, problem) = runBlocking { vm.quoteOrder("P1", listOf(mapOf("product_id" to "T1", "quantity" to "2"))) }
        assertEquals("118.00", quote!!.getAsJsonObject("totals")["grand_total"].asString)
        assertEquals(null, problem)

        var closed = false
        // A null id makes a new order, and the message names it by the number field sent; the
        // callback runs once the save goes through.
        vm.saveSalesOrder(null, mapOf("number" to "SO-2", "party_id" to "P1")) { closed = true }
        settle({ vm.message }) { it == "Order SO-2 saved." }
        assertTrue(closed)
        // With an existing id the same call changes that order, so the notes land on the seeded S1
        // entry.
        vm.saveSalesOrder("S1", mapOf("notes" to "urgent")) {}
        settle({ stored("orders/sales-orders/", "S1")["notes"]?.asString }) { it == "urgent" }
    }

    @Test fun purchaseOrderFromPricesAndReorderThenSentAndMessaged() {
        val vm = OrdersViewModel()
        // This supplier's last rate, and the cheapest in a year with who charged it.
        assertEquals(SupplierPrice(12.5, 11.0, "Mehta", "V2"), runBlocking { vm.supplierPrice("T1", "V1") })
        vm.savePurchaseOrder(null, mapOf("number" to "PO-2", "vendor_id" to "V1")) {}
        settle({ vm.message }) { it == "Purchase order PO-2 saved." }
        // The message counts one order and names it by the vendor_name that the from-reorder path
        // answers.
        vm.fromReorder()
        settle({ vm.message }) { it == "Made 1 draft purchase order(s): Kumar Traders." }

        vm.openOnly = false
        vm.load()
        val po = settle({ vm.purchaseOrders }) { it.isNotEmpty() }.single { it.id == "PO1" }
        // The status write is checked on the stored PO1 entry, and the message is then read for
        // the same PO.
        vm.setPoStatus(po, "SENT")
        settle({ stored("orders/purchase-orders/", "PO1")["status"].asString }) { it == "SENT" }
        assertEquals("Please send 10 Tea", runBlocking { vm.poMessage(po) }!!.message)
    }

    @Test fun receivingAPoBillsOnlyTheLinesWithAQuantityAtThePoRates() {
        val vm = OrdersViewModel()
        vm.openOnly = false
        vm.load()
        val po = settle({ vm.purchaseOrders }) { it.isNotEmpty() }.single()
        var done = false
        // Quantities are keyed by PO line id: "a" at 2 is billed, "b" at 0 and the unparsable "c"
        // are dropped. The bill that results has one item, is on credit to the PO's vendor, and
        // uses the PO line's rate.
        vm.receivePo(po, "B-9", "2025-06-02", mapOf("a" to "2", "b" to "0", "c" to "x")) { done = true }
        settle({ vm.message }) { it == "Bill B-9 received against PO-1." }
        assertTrue(done)
        val bill = backend["purchases/invoices/"]!!.asJsonArray.single().asJsonObject
        assertEquals("V1", bill["vendor_id"].asString)
        assertEquals("CREDIT", bill["payment_mode"].asString)
        val item = bill.getAsJsonArray("items").single().asJsonObject
        assertEquals("a", item["order_item_id"].asString)
        assertEquals(2.0, item["quantity"].asDouble, 0.0)
        assertEquals("20", item["unit_price"].asString)
    }

    @Test fun cancellingAnOrderTheServerDoesntKnowShowsItsProblem() {
        val vm = OrdersViewModel()
        vm.openOnly = false
        vm.load()
        val so = settle({ vm.salesOrders }) { it.isNotEmpty() }.single()
        // A copy with an id the backend doesn't hold gets "Not found.", which shows as vm.error.
        // Cancelling the real order afterwards ends with no error once loading is false.
        vm.cancelSalesOrder(so.copy(id = "S404"))
        settle({ vm.error }) { it == "Not found." }
        vm.cancelSalesOrder(so)
        settle({ vm.loading }) { !it }
        assertEquals(null, vm.error)
    }

    @Test fun challanGoesOutThenPartComesBack() {
        val vm = OrdersViewModel()
        val tea = ProductCacheEntity(id = "T1", name = "Tea")
        // The extras hold a blank vehicle number and a due-back date; only the date should reach
        // the backend.
        vm.newChallan(PartyCacheEntity(id = "P1", name = "Ravi"), "APPROVAL", listOf(PickedLine(tea, null, 3.0)),
            mapOf("vehicle_number" to " ", "due_back_on" to "2025-07-01")) {}
        settle({ vm.message }) { it?.endsWith("the goods are out.") == true }
        // The new challan is appended after the seeded C1, so it is the last entry.
        val sent = backend["orders/challans/"]!!.asJsonArray.last().asJsonObject
        assertEquals("P1", sent["counterparty_id"].asString)
        assertEquals("2025-07-01", sent["due_back_on"].asString)
        // A blank extra isn't sent.
        assertFalse(sent.has("vehicle_number"))

        vm.openOnly = false
        vm.load()
        val c = settle({ vm.challans }) { list -> list.any { it.id == "C1" } }.single { it.id == "C1" }
        // Only line "x" has a quantity; the blank "y" is left out, so one item comes back with a
        // service quantity of 0.
        vm.goodsBack(c, mapOf("x" to "1", "y" to "")) {}
        settle({ vm.message }) { it == "Back in stock." }
        val back = stored("orders/challans/", "C1").getAsJsonArray("items").single().asJsonObject
        assertEquals("x", back["item_id"].asString)
        assertEquals(0.0, back["service_qty"].asDouble, 0.0)
    }

    @Test fun billManyGoesToTheChallanOrTheSalesOrderEndpointByItsFlag() {
        val vm = OrdersViewModel()
        var got: String? = null
        // true sends the ids to the challan bill path and false to the sales-order one, and each
        // path answers with a different invoice number.
        vm.billMany(true, setOf("C1"), "INVOICE", "CREDIT", true) { got = it.billed.single().invoiceNumber }
        assertEquals("INV-8", settle({ got }) { it != null })
        got = null
        vm.billMany(false, setOf("S1"), "INVOICE", "CREDIT", true) { got = it.billed.single().invoiceNumber }
        assertEquals("INV-9", settle({ got }) { it != null })
    }

    @Test fun orderIsQuotedThenBilledAtCheckout() {
        val vm = OrdersViewModel()
        val lines = listOf(mapOf<String, Any?>("product_id" to "T1", "quantity" to 2.0))
        var total: Double? = null
        // The quote's grand_total string "118.00" reaches the callback as the number 118.0.
        vm.quoteBill("P1", lines, "INVOICE") { total = it }
        assertEquals(118.0, settle({ total }) { it != null }!!, 0.0)
        // Paid in cash for the quoted 118.0; the posted invoice carries a single payment with that
        // mode.
        vm.bill("P1", "B1", lines, "INVOICE", "CASH", 118.0) {}
        settle({ vm.message }) { it?.startsWith("Bill INV-7 made for") == true }
        val sent = backend["sales/invoices/"]!!.asJsonObject
        assertEquals("CASH", sent.getAsJsonArray("payments").single().asJsonObject["payment_mode"].asString)
    }

    @Test fun printingAnOrderOpensItsPrintPage() {
        val vm = OrdersViewModel()
        val app = RuntimeEnvironment.getApplication()
        // true marks a sales order. The print-link call records the order's print path, and the
        // URL it answers is opened with ACTION_VIEW.
        vm.printOrder(app, true, "S1")
        val opened = settle({ shadowOf(app).nextStartedActivity }) { it != null }
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.endsWith("/print/abc"))
        assertEquals("/app/orders/sales/S1/print/", (backend["tenants/print-link/"] as JsonObject)["path"].asString)
    }
}
