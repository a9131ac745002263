/*
 * Runs PharmacyViewModel's expiry returns, H1 register and substitute lookups against a seeded
 * Backend. Each job is started on the view model, awaited with settle on the state it fills, and
 * then checked against that state or against what was posted back to the backend.
 */
package com.galdavio.pos.ui.pharmacy

import android.app.Application
import com.galdavio.pos.ui.books.settle
import com.galdavio.pos.ui.books.signedIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Near-expiry lots back to their suppliers, the H1 register with its CSV, substitutes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PharmacyJobsTest {
    /**
     * One supplier with one lot whose returnable 8 is less than its quantity 10, so the post shows
     * which of the two is sent.
     */
    private val backend = signedIn(
        """{
        "catalog/batches/expiry-returns/": [{"vendor_id": "V1", "vendor_name": "Sri Pharma", "lots": [
          {"batch_id": "B1", "product_id": "P1", "product": "Paracip 500", "batch_number": "PC12", "expiry_date": "2025-03-31",
           "days_left": 20, "quantity": "10", "returnable": "8", "bill_item_id": "BI1", "bill_number": "SP-77", "value": "240"}]}],
        "sales/invoices/h1-register/": {"from": "2025-01-01", "to": "2025-01-31", "rows": [
          {"date": "2025-01-05", "invoice_number": "INV-9", "schedule": "H1", "drug": "Zolpi 10", "batch": "Z1",
           "quantity": "10", "unit": "TAB", "patient_name": "K. Rao", "doctor_name": "Dr. Iyer", "doctor_reg_no": "KMC 4411"}]},
        "catalog/products/P1/substitutes/": [{"product_id": "P2", "name": "Calpol 500", "manufacturer": "GSK", "price": "28", "stock": "40"}]
        }""",
    )

    @After fun close() = backend.close()

    @Test fun nearExpiryLotsGoBackToTheirSupplierBills() {
        val vm = PharmacyViewModel()
        vm.loadExpiring()
        val lot = settle({ vm.expiring }) { it.isNotEmpty() }.single().lots.single()
        var done = false
        // The done flag is set by the callback once the return has been posted.
        vm.returnLots(listOf(lot)) { done = true }
        settle({ done }) { it }
        val sent = backend["catalog/batches/expiry-returns/"]!!.asJsonArray.last().asJsonObject["lots"].asJsonArray.single().asJsonObject
        assertEquals("BI1", sent["bill_item_id"].asString)
        // The returnable 8 is sent, not the full quantity 10.
        assertEquals("8", sent["quantity"].asString)
    }

    @Test fun theH1RegisterShowsItsSalesAndDownloads() {
        val vm = PharmacyViewModel()
        // The range is set before loading, because loadRegister reads from and to.
        vm.from = "2025-01-01"; vm.to = "2025-01-31"
        vm.loadRegister()
        assertEquals("Dr. Iyer", settle({ vm.register }) { it != null }!!.rows.single().doctorName)
        // Only checks that some CSV comes back for the loaded range.
        assertNotNull(runBlocking { vm.registerCsv() })
    }

    @Test fun substitutesOfAMedicine() {
        val vm = PharmacyViewModel()
        vm.findSubstitutes("P1")
        assertEquals("Calpol 500", settle({ vm.substitutes }) { it != null }!!.single().name)
    }
}
