/*
 * Drives the counter review, shortages and day-close view models against a seeded Backend. Each
 * test loads, waits with settle, acts, and then checks messages, returned reports and the request
 * bodies the backend recorded. Some actions are suspend calls run with runBlocking that return a
 * value; others report through message. The last test also signs in to an empty backend to show
 * the day close when there is no branch.
 */
package com.galdavio.pos.ui.counters

import android.app.Application
import com.galdavio.pos.ui.books.settle
import com.galdavio.pos.ui.books.signedIn
import com.galdavio.pos.ui.components.inr
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Counters, shortages and the day close, each through its view model against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CountersJobsTest {
    private val backend = signedIn(
        """{
        "tenants/counters/review/": {"counters": [{"id": "K1", "label": "Till 1",
          "open_shift": {"id": "S1", "cashier": "Meena", "expected_cash": "1200.00"}}]},
        "tenants/shifts/": [{"id": "S1", "charged": 250, "to": "Meena",
          "z_report": {"counter_code": "T1", "cashier": "Meena", "actual_cash_counted": 950, "discrepancy_amount": -250}}],
        "tenants/shifts/S0/z_report/": {"z_report": {"counter_code": "T1", "cashier": "Ravi"}},
        "tenants/shifts/shortages/": {"shortages": [{"shift_id": "S1", "cashier": "Meena", "short": 250,
          "cashier_has_staff_record": false}]},
        "tenants/branches/": [{"id": "B1", "name": "Main"}],
        "tenants/branches/B1/day-close/": {"branch_name": "Main", "drawers": [{"shift_id": "S1", "counter": "Till 1", "expected": "1200.00"}]}
        }""",
    )

    @After fun close() = backend.close()

    @Test fun shiftIsClosedRemotelyWithItsZReport_andAnEarlierOneIsReprinted() {
        val vm = CountersReviewViewModel()
        vm.load()
        // The one seeded counter has an open shift, S1.
        assertEquals("S1", settle({ vm.rows }) { it.isNotEmpty() }.single().openShift?.id)
        assertTrue(runBlocking { vm.recordCashDrop("S1", 200.0, "") })
        // A cash drop is posted as a cash movement with a fixed reason.
        assertTrue(backend.text("tenants/cash-movements/").contains("\"reason\":\"Cash drop to safe\""))

        // Closes S1 with 950 counted and charges the shortfall; the returned report is the seeded
        // one, with a discrepancy of -250.
        val z = runBlocking { vm.closeShift("S1", 950.0, null, chargeToCashier = true) }!!
        assertEquals(-250.0, z.discrepancyAmount, 0.0)
        assertTrue(backend.text("tenants/shifts/").contains("\"charge_to_cashier\":true"))
        // An earlier shift's report is fetched by its id.
        assertEquals("Ravi", runBlocking { vm.fetchZReport("S0") }?.cashier)

        // Cleared so the wait matches only the charge's message.
        vm.message = null
        vm.chargeShort("S1")
        assertEquals("${inr(250.0)} charged to Meena.", settle({ vm.message }) { it != null })
    }

    @Test fun shortageOfSomeoneNotOnStaffAddsThemThenCharges_orIsKept() {
        val vm = ShortagesViewModel()
        vm.load()
        val row = settle({ vm.rows }) { it.isNotEmpty() }.single()
        // The shortage's cashier has no staff record, so charging adds them first, and the request
        // says so with add_staff.
        vm.charge(row)
        assertEquals("Added Meena as staff and charged ${inr(250.0)}.", settle({ vm.message }) { it != null })
        assertTrue(backend.text("tenants/shifts/").contains("\"add_staff\":true"))
        vm.keep(row)
        settle({ vm.message }) { it == "Kept as the shop's loss." }
    }

    @Test fun dayIsClosedForTheServersBranch_andWithNoBranchItAsksForOne() {
        val vm = DayCloseViewModel()
        vm.load()
        assertEquals("Main", settle({ vm.sheet }) { it != null }?.branchName)
        // With one branch on the server, its id becomes the branch.
        assertEquals("B1", vm.branchId)
        var done = false
        // Passes the counted cash per shift, the float to keep and a ledger id.
        vm.close(mapOf("S1" to "1150.00"), "500.00", "L1") { done = true }
        settle({ done }) { it }
        assertEquals("500.00", vm.sheet?.keepFloat)

        // Closes the seeded backend and signs in to one with no data, so the next view model finds
        // no branch and loads no sheet.
        backend.close()
        val empty = signedIn("{}")
        try {
            val none = DayCloseViewModel()
            none.load()
            assertEquals("Choose this device's place in Settings first.", settle({ none.error }) { it != null })
            assertNull(none.sheet)
        } finally { empty.close() }
    }
}
