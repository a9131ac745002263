package com.galdavio.pos.ui.deliveries

import android.app.Application
import com.galdavio.pos.ui.books.settle
import com.galdavio.pos.ui.books.signedIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The trips through the view model against the stand-in: the driver's from listing to settling, the office's keeping of them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeliveriesJobsTest {
    private val backend = signedIn(tripsSeed)

    @After fun close() = backend.close()

    @Test fun driverSeesTripsLoadsDispatchesAndSettles() {
        val vm = DeliveriesViewModel()
        vm.load()
        // The active view keeps the trips loading or out; settled ones are asked for by status.
        assertEquals(listOf("TR-1"), settle({ vm.trips }) { it.isNotEmpty() }.map { it.number })
        vm.settled = true
        vm.load()
        assertEquals(listOf("TR-0"), settle({ vm.trips }) { it.firstOrNull()?.number == "TR-0" }.map { it.number })

        vm.open("T1")
        val sheet = settle({ vm.sheet }) { it != null }!!
        var picked: Boolean? = null
        vm.scan(" 8901 ") { picked = it }
        assertTrue(settle({ picked }) { it != null }!!)
        assertTrue(backend.text("distribution/trips/").contains("\"code\":\"8901\""))
        vm.dispatch()
        settle({ vm.message }) { it == "TR-1 is out for delivery." }
        var settled = false
        vm.settle(" ") { settled = true }
        settle({ settled }) { it }
        assertEquals("TR-1 settled.", vm.message)
        assertTrue(backend.text("distribution/trips/").contains("\"cash_handed_over\":\"0\""))

        // A trip that isn't there: the server's problem shows and the open sheet stays.
        vm.open("T9")
        settle({ vm.error }) { it != null }
        assertEquals(sheet.trip.id, vm.sheet!!.trip.id)
    }

    @Test fun officeChangesTheBillsCancelsTheTripAndKeepsDrivers() {
        val vm = DeliveriesViewModel()
        vm.open("T1")
        settle({ vm.sheet }) { it != null }
        vm.tripBillsChange { it + "I2" }
        settle({ backend.text("distribution/trips/T1/") }) { it.contains("\"invoice_ids\":[\"I1\",\"I2\"]") }
        vm.cancelTrip()
        settle({ vm.message }) { it == "TR-1 cancelled; its bills are free for another trip." }

        assertNull(runBlocking { vm.saveDriver(null, mapOf("name" to "Manju", "is_active" to true)) })
        settle({ vm.drivers }) { d -> d.any { it.name == "Manju" } }
        // Editing a driver the server doesn't know gives its problem back to the dialog.
        assertEquals("Not found.", runBlocking { vm.saveDriver("D9", mapOf("name" to "X")) })
    }
}

/**
 * Two trips (one out, one settled), a bill free for a new trip, a driver and a branch. The stand-in keeps a trip once, so
 * the open trip's stops (its sheet's "bills", a count in the list) stand in its own document.
 */
internal val tripsSeed = """{
    "distribution/trips/": [
      {"id": "T1", "number": "TR-1", "date": "2026-12-16", "route": "North", "status": "DISPATCHED", "amount": 1180,
       "trip": {"id": "T1", "number": "TR-1", "date": "2026-12-16", "route": "North", "status": "DISPATCHED", "branch_id": "B1"},
       "items": [{"key": "P1", "item": "Rice 5kg", "unit": "BAG", "quantity": 4, "bills": 1}]},
      {"id": "T0", "number": "TR-0", "date": "2026-12-15", "status": "SETTLED", "trip": {"id": "T0", "number": "TR-0", "date": "2026-12-15", "status": "SETTLED"}}
    ],
    "distribution/trips/T1/": {
      "trip": {"id": "T1", "number": "TR-1", "date": "2026-12-16", "route": "North", "status": "DISPATCHED", "branch_id": "B1"},
      "bills": [{"trip_bill_id": "TB1", "invoice_id": "I1", "number": "INV-7", "date": "2026-12-16", "party": "Ravi Stores",
                 "phone": "98450", "address": "MG Road", "amount": 1180, "due": 1180, "outcome": "PENDING"}]},
    "distribution/trips/candidates/": [{"invoice_id": "I2", "number": "INV-8", "date": "2026-12-16", "party": "Kiran Mart", "amount": 500, "due": 500}],
    "distribution/drivers/": [{"id": "D1", "name": "Raju", "vehicle": "KA-01"}],
    "tenants/branches/": [{"id": "B1", "name": "Main"}]
}"""
