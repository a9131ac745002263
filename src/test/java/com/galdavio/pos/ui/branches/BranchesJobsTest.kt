/*
 * Runs the Branches jobs (overview, adding and editing a branch, sending, receiving and cancelling
 * stock transfers) through one BranchesViewModel against a seeded Backend. The seed has two
 * branches and two transfers, one in transit and one received. Each test loads and waits for both
 * lists, then acts and reads either the view model's message and lists or the backend's transfer
 * array to see what was stored.
 */
package com.galdavio.pos.ui.branches

import android.app.Application
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.ui.books.settle
import com.galdavio.pos.ui.components.PickedLine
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

/** The Branches jobs through BranchesViewModel, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BranchesJobsTest {
    /**
     * Field initialisers run top to bottom, so the app is signed in to this backend before the
     * view model below is created.
     */
    private val backend = signedIn("""
        "tenants/branches/overview/": {"date": "2025-01-10", "total": {"today_sales": "900.00"}, "branches": [
            {"branch_id": "20", "name": "Main", "code": "MN", "today_sales": "900.00", "today_bills": 3}]},
        "tenants/branches/": [{"id": "20", "name": "Main", "code": "MN"}, {"id": "21", "name": "Godown", "code": "GD", "is_warehouse": true}],
        "catalog/stock-transfers/": [
            {"id": "T1", "challan_number": "DC-1", "status": "IN_TRANSIT", "from_branch_name": "Main", "to_branch_name": "Godown",
             "items": [{"id": "I1", "product_name": "Rice", "quantity": "5", "base_quantity": "5", "unit_name": "KG"}]},
            {"id": "T2", "challan_number": "DC-2", "status": "RECEIVED"}]
    """)
    private val vm = BranchesViewModel()
    /**
     * Read on each access, so it shows transfers the backend has added or changed since the seed.
     */
    private val transfers get() = backend["catalog/stock-transfers/"] as JsonArray

    @After fun stop() = backend.close()

    /**
     * Two branches and one transfer: by default only transfers still on the way are listed, so T1
     * counts and the received T2 does not.
     */
    private fun loaded() { vm.load(); settle({ vm.branches.size to vm.transfers.size }) { it == 2 to 1 } }

    @Test fun seesEveryShopAtAGlance() {
        loaded()
        // The overview keeps the sales figure as the server's string.
        assertEquals("900.00", vm.overview!!.branches.single().todaySales)
        // "All" lists the received transfers too.
        vm.onlyOnTheWay = false
        vm.loadTransfers()
        settle({ vm.transfers.size }) { it == 2 }
    }

    @Test fun addsAndEditsABranch() {
        loaded()
        // A null branch means create, and the list then grows to three.
        vm.save(null, mapOf("name" to "Station Road", "code" to "SR")) {}
        settle({ vm.branches.size }) { it == 3 }
        // The edit sends only the city, yet the expected message names the branch.
        vm.save(vm.branches.first { it.code == "SR" }, mapOf("city" to "Mysuru")) {}
        assertEquals("Saved Station Road.", settle({ vm.message }) { it == "Saved Station Road." })
        assertEquals("Mysuru", settle({ vm.branches.first { it.code == "SR" }.city }) { it.isNotBlank() })
    }

    @Test fun sendsStockToABranch() {
        loaded()
        val rice = ProductCacheEntity(id = "30", name = "Rice")
        // vm.branches[1] is the warehouse with id 21, following the seed's order; the one picked
        // line is 4 units.
        vm.send(vm.branches[1], listOf(PickedLine(rice, null, 4.0)), "KA01", "") {}
        settle({ vm.message }) { it?.startsWith("Sent on challan") == true }
        // The new transfer is added at the end of the backend's array.
        val sent = transfers.last() as JsonObject
        assertEquals("21", sent["to_branch"].asString)
        assertEquals(4.0, sent["items"].asJsonArray[0].asJsonObject["quantity"].asDouble, 0.0)
    }

    @Test fun receivesOrCancelsATransfer() {
        loaded()
        // Receives 4 of the 5 sent for item I1, with a note.
        vm.receive(vm.transfers.single(), mapOf("I1" to "4"), "1 bag torn") {}
        settle({ vm.message }) { it?.startsWith("Received at") == true }
        assertEquals("4", (transfers[0] as JsonObject)["items"].asJsonArray[0].asJsonObject["quantity"].asString)
        // Cleared so the wait below can only match the cancel's message.
        vm.message = null
        vm.cancel(vm.transfers.first())
        assertEquals("Cancelled; the goods are back at Main.", settle({ vm.message }) { it != null })
    }

    @Test fun sendingBeforeTheBranchesLoadDoesNothing() {
        val to = com.galdavio.pos.data.remote.BranchFull("21", "Godown", "GD")
        var done = false
        // Without load the branch list is empty, so send returns without calling back, setting a
        // message or adding a transfer.
        vm.send(to, emptyList(), "", "") { done = true }
        assertEquals(false, done)
        assertNull(vm.message)
        assertEquals(2, transfers.size())
    }
}
