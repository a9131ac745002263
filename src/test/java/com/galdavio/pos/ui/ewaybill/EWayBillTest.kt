/*
 * Runs the e-way bill view model against a Shop seeded with one pending invoice and an empty bill
 * list. It goes through three steps in order: prepare the bill, note its EWB number, then cancel
 * it. Each step is checked on the one JSON object the backend holds under sales/ewaybills/, so the
 * later steps must act on the bill the first step made.
 */
package com.galdavio.pos.ui.ewaybill

import android.app.Application
import com.galdavio.pos.ui.backoffice.Shop
import com.galdavio.pos.ui.books.settle
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** E-way bills: a waiting bill is prepared for the portal, its EWB number noted, then cancelled. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EWayBillTest {
    @Test fun prepareNoteAndCancel() = Shop(""""sales/ewaybills/pending/": [{"kind": "INVOICE", "id": "90", "number": "A-12",
        "date": "2025-01-05", "value": "64000"}], "sales/ewaybills/": []""").use { s ->
        val vm = EWayBillViewModel()
        vm.load()
        settle({ vm.pending.isNotEmpty() }) { it }
        var made: String? = null
        vm.prepare(vm.pending.single(), "120", "KA01AB1234", "", "", "", { made = it })
        settle({ made != null && vm.bills.isNotEmpty() }) { it }
        // Read once and reused: the number and reason assertions later find their fields on this
        // same object.
        val sent = (s.backend["sales/ewaybills/"] as JsonArray).single().asJsonObject
        assertEquals(listOf(made, "90", "120", "KA01AB1234"),
            listOf("id", "document_id", "distance_km", "vehicle_number").map { sent[it].asString })

        vm.number(vm.bills.single(), "123456789012") {}
        settle({ vm.message != null }) { it }
        assertEquals("123456789012", sent["ewb_number"].asString)
        // Cleared so the wait below sees the cancel's own message rather than the one left by the
        // number step.
        vm.message = null
        vm.cancel(vm.bills.single(), "Order cancelled", {})
        settle({ vm.message == "Cancelled." }) { it }
        assertEquals("Order cancelled", sent["reason"].asString)
    }
}
