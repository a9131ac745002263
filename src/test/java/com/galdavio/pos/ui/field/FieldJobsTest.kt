/*
 * Exercises the field-sales view models against one seeded backend that covers the salesman's day
 * and the office's controls. The first salesman test runs in order: load today, search shops,
 * check in with a GPS fix from Robolectric's location shadow, quote and send an order, then
 * collect cash and reach the receipt. Other tests log a no-order visit without a prior check-in,
 * add a shop, read cash totals, reload an unknown shop, and retry a refused outcome. The last
 * covers the office's salesmen, cash handover, beats and shop approval.
 */
package com.galdavio.pos.ui.field

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.FieldShopDto
import com.galdavio.pos.ui.books.settle
import com.galdavio.pos.ui.books.signedIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The salesman's day and the office's side of field sales, through their view models against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FieldJobsTest {
    /**
     * One seed for the class. The quote path always answers a total of 90, the collections path
     * reports 800 held, and the handover check expects 800; the assertions below read these back.
     */
    private val backend = signedIn(
        """{
        "distribution/field/today/": {"date": "2026-12-16", "totals": {}},
        "distribution/field/shops/": [
          {"id": "S1", "name": "Ravi Stores", "phone": "98450", "dues": 1200, "approval": "APPROVED"},
          {"id": "S2", "name": "New Mart", "approval": "PENDING"}
        ],
        "distribution/field/visits/": [],
        "distribution/field/orders/quote/": {"totals": {"total": 90}},
        "distribution/field/orders/": [],
        "distribution/field/collect/": [],
        "distribution/field/collections/": {"collections": [], "total": 800, "cash_held": 800},
        "distribution/field/handovers/": [{"id": "H1", "counted": 500}],
        "distribution/field/handovers/check/": {"expected": 800},
        "distribution/salesmen/": [{"id": "M1", "name": "Anil", "cash_held": 800}],
        "distribution/beats/": []
        }""",
    )
    /**
     * The shop value the salesman works with; it matches seeded shop S1, and its phone is what the
     * receipt page must carry.
     */
    private val ravi = FieldShopDto("S1", "Ravi Stores", phone = "98450", dues = 1200.0)

    @After fun close() = backend.close()

    @Test fun salesmanChecksInByGpsTakesAnOrderAndCollects() {
        val vm = FieldViewModel()
        vm.loadToday()
        assertEquals("2026-12-16", settle({ vm.today }) { it != null }!!.date)
        vm.shopQuery = "Ravi"
        vm.loadShops()
        settle({ vm.shops }) { it.isNotEmpty() }
        vm.open(FieldPage.Shop(ravi))

        // GPS: a fresh fix from the phone's location service, then the check-in carries it.
        val app = RuntimeEnvironment.getApplication()
        // The permission, an enabled GPS provider and a simulated fix stamped with the current
        // time are all set before currentFix runs, so it has a recent location to return.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 12.9716; longitude = 77.5946; time = System.currentTimeMillis()
        })
        // currentFix suspends, so runBlocking waits for it; the pair's first and second are passed
        // as latitude and longitude.
        val fix = runBlocking { currentFix(app) }!!
        vm.checkIn(ravi, fix.first, fix.second)
        settle({ vm.visit }) { it != null }
        assertEquals("Checked in at Ravi Stores", vm.message)
        assertTrue(backend.text("distribution/field/visits/").contains("\"lat\":12.9716"))

        vm.startOrder(ravi)
        vm.addLine(ProductCacheEntity(id = "P1", name = "Tea"), null, 2.0, ravi.id)
        // The quote comes from the seeded path, so 90 is expected whatever the line's quantity.
        assertEquals(90.0, settle({ vm.quote }) { it != null }!!.totals!!["total"]!!, 0.0)
        vm.sendOrder(ravi)
        settle({ vm.page }) { it is FieldPage.OrderSent }
        assertTrue(vm.lines.isEmpty())
        assertTrue(backend.text("distribution/field/orders/").contains("\"party_id\":\"S1\""))

        vm.newCollect()
        vm.collect(ravi, 500.0, "CASH", "")
        // The receipt page carries the shop value's phone, 98450.
        assertEquals("98450", (settle({ vm.page }) { it is FieldPage.Receipt } as FieldPage.Receipt).phone)
        assertTrue(backend.text("distribution/field/collect/").contains("\"amount\":500"))
    }

    @Test fun salesmanLogsNoOrderAddsAShopAndSeesCash() {
        val vm = FieldViewModel()
        // No visit in hand: the no-order outcome checks in first, then notes the reason.
        var done = false
        // Called with no visit in hand; the body checked below shows the reason reached the visits
        // path.
        vm.noOrder(ravi, "STOCKED", " full ", null, null) { done = true }
        settle({ done }) { it }
        assertEquals("Saved: no order", vm.message)
        assertTrue(backend.text("distribution/field/visits/").contains("\"no_order_reason\":\"STOCKED\""))

        var added: FieldShopDto? = null
        vm.addShop(mapOf("name" to "Lakshmi Kirana", "phone" to "99000"), null) { s, _ -> added = s }
        assertEquals("Lakshmi Kirana", settle({ added }) { it != null }!!.name)
        assertEquals("Lakshmi Kirana", vm.shops.first().name)

        vm.loadCash()
        assertEquals(800.0, settle({ vm.weekTotal }) { it != null }!!, 0.0)
        settle({ vm.handovers }) { it.isNotEmpty() }

        // A shop the server doesn't know: its problem shows.
        vm.reloadShop("S9")
        assertEquals("Not found.", settle({ vm.error }) { it != null })
    }

    /**
     * The only seeded path makes the PATCH of visit 2 answer 400. So the first call checks in,
     * then fails on its outcome, and the retry must reuse that visit, leaving a single entry under
     * the visits path.
     */
    @Test fun aNoOrderRetriedAfterItsOutcomeFailedChecksInOnce() =
        // The check-in works but the visit's outcome is refused: trying again uses that visit.
        signedIn("""{"PATCH distribution/field/visits/2/": {"status": 400, "body": {"detail": "Try again."}}}""").use { b ->
            val vm = FieldViewModel()
            vm.noOrder(ravi, "STOCKED", "", null, null) {}
            // Waits for the first attempt to finish before retrying, so the two calls never
            // overlap.
            settle({ vm.busy }) { !it }
            vm.noOrder(ravi, "STOCKED", "", null, null) {}    // the retry
            settle({ vm.busy }) { !it }
            assertEquals(1, b["distribution/field/visits/"]!!.asJsonArray.size())
        }

    @Test fun officeAddsSalesmanTakesCashKeepsBeatsAndApprovesShops() {
        val vm = FieldOfficeViewModel()
        vm.loadSalesmen()
        val anil = settle({ vm.salesmen }) { it.isNotEmpty() }.single()
        vm.saveSalesman(null, " Bala ", "98000", null, "bala", "pw", true, true) {}
        settle({ vm.message }) { it == "Salesman added" }
        assertTrue(backend.text("distribution/salesmen/").contains("\"username\":\"bala\""))

        // A count of 700 is checked against the 800 the seed expects; the cash is then taken with
        // a note on the shortfall.
        vm.checkCount(anil, 700.0)
        assertEquals(800.0, settle({ vm.check }) { it != null }!!.expected!!, 0.0)
        vm.takeCash(anil, 700.0, "short 100") {}
        settle({ vm.message }) { it == "Cash taken from Anil" }

        // Weekdays passed as 3, 1 must come back sorted as 1, 3 in the saved beat.
        vm.saveBeat(null, "Mon North", "M1", listOf(3, 1), listOf("S1"), true) {}
        settle({ vm.beats }) { it.isNotEmpty() }
        assertEquals(listOf(1, 3), vm.beats.single().weekdays)

        vm.loadPending()
        val pending = settle({ vm.pending }) { it.isNotEmpty() }
        assertEquals(listOf("New Mart"), pending.map { it.name })
        vm.approve(pending.single(), true)
        settle({ vm.message }) { it == "New Mart approved" }
    }
}
