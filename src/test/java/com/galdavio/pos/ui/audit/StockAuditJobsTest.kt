/*
 * Exercises StockAuditViewModel against a signed-in backend seeded with the JSON below. The tests
 * call load, suggest, start, openCount, record, act and the report loaders. They then wait with
 * settle until the view model's fields or the data held under a path show the result. Starting a
 * count, recording and acting each need a count to be open. The last test shows that, with none
 * open, nothing is sent and no message is set.
 */
package com.galdavio.pos.ui.audit

import android.app.Application
import com.galdavio.pos.ui.books.settle
import com.galdavio.pos.ui.staff.signedIn
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The stock-count jobs through StockAuditViewModel, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StockAuditJobsTest {
    /**
     * Each entry is keyed by an API path. Branch "22" is inactive, so only one branch is expected
     * after load.
     */
    private val backend = signedIn("""
        "audits/rules/": [{"key": "due", "label": "Due for a count", "defaults": {"manual": 10}}],
        "tenants/branches/": [{"id": "20", "name": "Main", "code": "MN"}, {"id": "22", "name": "Old", "code": "OD", "is_active": false}],
        "catalog/categories/": [{"id": "C1", "name": "Grains"}],
        "audits/suggest/": {"branch_id": "20", "items": [{"product_id": "30", "name": "Rice 1kg", "reasons": ["due"]}]},
        "audits/counts/": [{"id": "K1", "number": "CC-1", "status": "REVIEW", "can_approve": true,
            "lines": [{"id": "N1", "product_id": "30", "name": "Rice 1kg", "expected": "10", "counted": "8", "variance": "-2"}]}],
        "audits/reports/losses/": {"total_loss": "120.00", "top_items": [{"name": "Rice 1kg", "quantity": "2", "value": "120.00"}]},
        "audits/reports/staff/": {"staff": [{"user_id": "2", "name": "Cashier", "flags": ["many_cancels"]}]},
        "audits/reports/coverage/": {"items_in_stock": 40, "never_counted": [{"product_id": "31", "name": "Dal", "class": "B", "value": "80"}]},
        "audits/settings/": {"daily_items": 0}
    """)
    /**
     * Set before any call. The tests approve counts and save settings as a manager.
     */
    private val vm = StockAuditViewModel().apply { isManager = true }
    /**
     * Read again on every use, so each check sees what the backend holds under that path at that
     * moment.
     */
    private val counts get() = backend["audits/counts/"] as JsonArray

    @After fun stop() = backend.close()

    @Test fun startsACountFromTheSuggestedItems() {
        vm.load()
        // Waits until the rules, branches, categories and people have all loaded one item each.
        settle({ listOf(vm.rules.size, vm.branches.size, vm.categories.size, vm.people.size) }) { it == listOf(1, 1, 1, 1) }
        assertEquals("Due for a count", vm.ruleLabel("due"))
        // Asks for suggestions for branch "20" with the "due" rule at 10 and no category filter.
        vm.suggest("20", mapOf("due" to 10), emptyList())
        val picked = settle({ vm.suggestions }) { it != null }!!
        vm.start(mapOf("branch_id" to "20", "product_ids" to picked.map { it.productId })) {}
        // A count other than the seeded "K1" must open, proving that start created a new one.
        settle({ vm.open?.id }) { it != null && it != "K1" }
        // Starting a count clears the suggestions it was picked from.
        assertNull(vm.suggestions)
        assertEquals("30", (counts.last() as JsonObject)["product_ids"].asJsonArray[0].asString)
    }

    @Test fun countsSubmitsRecountsApprovesAndCancels() {
        vm.openCount("K1")
        settle({ vm.open }) { it != null }
        vm.record("30", "9")
        // The recorded quantity "9" appears in the data under the counts path.
        settle({ (counts[0] as JsonObject)["quantity"]?.asString }) { it == "9" }
        vm.act("recount", mapOf("line_ids" to listOf("N1")))
        // Each act waits for its own message before the next one, so the steps run in order:
        // recount, submit, approve, cancel.
        settle({ vm.message }) { it == "Marked for recount." }
        vm.act("submit")
        settle({ vm.message }) { it == "Submitted for approval." }
        vm.act("approve")
        settle({ vm.message }) { it == "Approved. Stock corrected." }
        vm.act("cancel")
        settle({ vm.message }) { it == "Count cancelled." }
    }

    @Test fun readsTheReportsAndSavesTheSettings() {
        vm.loadLosses(); vm.loadStaff(); vm.loadCoverage()
        settle({ listOf(vm.losses, vm.staff, vm.coverage, vm.settings) }) { l -> l.all { it != null } }
        assertEquals("120.00", vm.losses!!.totalLoss)
        assertEquals(listOf("many_cancels"), vm.staff!!.staff.single().flags)
        assertEquals("B", vm.coverage!!.neverCounted.single().klass)
        vm.saveSettings(mapOf("daily_items" to 5)) {}
        settle({ vm.settings?.dailyItems }) { it == 5 }
    }

    @Test fun withNoCountOpenRecordingDoesNothing() {
        vm.record("30", "1")
        vm.act("submit")
        assertNull(vm.message)
        // Only the seeded count is still there.
        assertEquals(1, counts.size())
    }
}
