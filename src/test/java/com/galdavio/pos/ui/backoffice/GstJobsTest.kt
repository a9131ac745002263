/*
 * Checks the GST jobs of BackOfficeViewModel, each in a Shop seeded with JSON entries keyed by API
 * path. Creating the view model starts the GST load by itself, so the tests only wait for the
 * fields in uiState. The store's registration type, set before the view model is created, decides
 * which reports are loaded. The other tests run a job with a callback and then inspect what was
 * posted to the backend or written to the cache.
 */
package com.galdavio.pos.ui.backoffice

import android.app.Application
import android.content.Intent
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.books.settle
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** GST returns: the month's reports, the composition quarter, locking a filed period and paying. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GstJobsTest {
    /**
     * JSON entries without the outer braces, which Shop takes as its seed. The 3B summary also
     * carries a CMP-08 block for the composition test.
     */
    private val reports = """
        "sales/invoices/gstr1_table12/": {"items": [{"hsn_code": "1006", "uom": "PCS", "tax_rate": 5, "total_quantity": 20,
            "total_taxable_value": 1000, "total_cgst": 25, "total_sgst": 25, "total_igst": 0, "total_amount": 1050}],
            "summary": {"total_taxable_value": 1000, "count": 1}},
        "sales/invoices/gstr1_table13/": {"documents": [{"doc_type": "Invoices", "series_code": "A", "from_serial": 1,
            "to_serial": 40, "total_count": 40, "cancelled_count": 2, "net_issued": 38}]},
        "sales/invoices/gstr1_table4/": {"b2b_invoices": [], "summary": {"invoice_count": 0}},
        "sales/invoices/gstr3b_summary/": {"net_liability": {"total_net_payable": 50},
            "cmp08": {"turnover": 300000, "total_tax": 3000}}"""

    /**
     * Adapts settle so that it waits on a plain true-or-false check.
     */
    private fun waitFor(done: () -> Boolean) { settle(done) { it } }

    @Test fun theMonthsReturnsLoad() = Shop(reports).use { s ->
        val vm = s.own(BackOfficeViewModel(s.db))
        // No load is called, so the wait relies on the view model fetching GST data when it is
        // created.
        waitFor { !vm.uiState.value.isLoadingGst && vm.uiState.value.gstr3bSummary != null }
        val st = vm.uiState.value
        assertNull(st.gstErrorMessage)
        assertEquals(listOf("1006"), st.gstr1Table12!!.items.map { it.hsnCode })
        assertEquals(38, st.gstr1Table13!!.documents.single().netIssued)
        assertEquals(50.0, st.gstr3bSummary!!.netLiability.totalNetPayable, 0.0)
        assertTrue(st.gstr1Table4!!.b2bInvoices.isEmpty())
    }

    @Test fun exportGstr1ForThePortalAndShareIt() = Shop(""""sales/invoices/gstr1_offline_json/": {"gstin": "29ABCDE1234F1Z5", "b2b": []}""").use { s ->
        val vm = s.own(BackOfficeViewModel(s.db))
        // Last month, the period the screen opens on.
        vm.exportGstr1OfflineJson(s.app)
        val app = shadowOf(s.app)
        var chooser: Intent? = null
        // The share goes out as a chooser, and the real send intent is wrapped inside it under
        // EXTRA_INTENT.
        waitFor { app.nextStartedActivity?.also { chooser = it } != null }
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/json", send.type)
        val from = AccountDates.monthStart(1)
        // The file name puts month then year. For example, a period starting "2025-04-01" gives
        // "GSTR1_042025.json" under cacheDir/gst.
        val file = File(s.app.cacheDir, "gst/GSTR1_${from.substring(5, 7)}${from.substring(0, 4)}.json")
        assertTrue(file.readText().contains("29ABCDE1234F1Z5"))
    }

    @Test fun aCompositionShopReportsByQuarter() = Shop(reports).use { s ->
        StoreProfile.update(StoreProfile.current.copy(registrationType = "COMPOSITION"))
        val vm = s.own(BackOfficeViewModel(s.db))
        waitFor { !vm.uiState.value.isLoadingGst && vm.uiState.value.gstr3bSummary != null }
        assertEquals(3000.0, vm.uiState.value.gstr3bSummary!!.cmp08!!.totalTax, 0.0)
        // A composition shop gets the CMP-08 figures and no GSTR-1 table 12.
        assertNull(vm.uiState.value.gstr1Table12)

        // Quarters run Jan–Mar, Apr–Jun ...; the one before ends the day before this one starts.
        val (from, to) = vm.quarterRange(0)
        val today = LocalDate.now().toString()
        assertTrue(from <= today && today <= to)
        // The quarter starts in January, April, July or October, so the month minus one is
        // divisible by 3.
        assertEquals((LocalDate.parse(from).monthValue - 1) % 3, 0)
        // For example, a quarter from "2025-04-01" means quarterRange(1) ends "2025-03-31".
        assertEquals(LocalDate.parse(from).minusDays(1).toString(), vm.quarterRange(1).second)
    }

    @Test fun lockAFiledMonthAndPayTheTax() = Shop(""""accounting/gst/settle/": {"total_cash": 500, "cash": {"cgst": 250, "sgst": 250}}""").use { s ->
        val vm = s.own(BackOfficeViewModel(s.db))
        var said: String? = null
        vm.markGstr1Filed("2025-01-31", "January 2025") { said = it }
        waitFor { said != null }
        // The callback's text names the month it was given.
        assertEquals("Books locked through January 2025. Changes to that month now need the owner.", said)
        val lock = (s.backend["accounting/period-locks/"] as JsonArray).single().asJsonObject
        // The lock is posted with the date passed in, and its reason is built from the month
        // label.
        assertEquals(listOf("2025-01-31", "GSTR-1 filed for January 2025"), listOf(lock["locked_through"], lock["reason"]).map { it.asString })

        vm.openGstSettle()
        waitFor { vm.uiState.value.gstSettlePlan != null }
        assertEquals(500.0, vm.uiState.value.gstSettlePlan!!.totalCash!!, 0.0)
        // The arguments are the payment date, the ledger id the tax is paid from, and the challan
        // number. The latter two come back as paid_from_id and challan.
        vm.recordGstPayment("2025-02-20", "60", "CH-1")
        waitFor { !vm.uiState.value.gstSettleBusy }
        assertNull(vm.uiState.value.gstSettleError)
        val posted = s.backend["accounting/gst/settle/"] as JsonObject
        assertEquals(listOf("60", "CH-1"), listOf(posted["paid_from_id"], posted["challan"]).map { it.asString })
    }
}
