/*
 * Covers purchase entry. PurchaseWizardViewModel is checked on its own: problem() gives the first
 * thing blocking the current step, or null, and lines are built from scans and goods receipts.
 * Saving goes to the backend held by Shop. BackOfficeViewModel splits the seeded bills into drafts
 * and history by status, deletes a draft, records a return and loads the HSN summary. Each
 * asynchronous job is awaited with settle.
 */
package com.galdavio.pos.ui.backoffice

import android.app.Application
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.GoodsReceiptDto
import com.galdavio.pos.data.remote.GoodsReceiptItemDto
import com.galdavio.pos.data.remote.PurchaseReturnLine
import com.galdavio.pos.ui.books.settle
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The purchases screen's jobs: the bill wizard, drafts and bills, returns and the HSN summary. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PurchaseJobsTest {
    /**
     * Its purchase price and tax rate become unit_price and tax_rate on the saved line.
     */
    private val rice = ProductCacheEntity(id = "30", name = "Rice 1kg", uom = "PCS", purchasePrice = 50.0, taxRate = 5.0, hsnCode = "1006")
    private val ravi = PartyCacheEntity("41", "Ravi Traders", "VENDOR")

    private fun waitFor(done: () -> Boolean) { settle(done) { it } }

    @Test fun enterASupplierBillAndKeepItAsADraft() = Shop().use { s ->
        val vm = PurchaseWizardViewModel()
        // The problems come in a fixed order on step 0: the supplier first, then the bill number.
        // Step 1 then asks for items.
        assertEquals("Choose the supplier.", vm.problem())
        vm.vendor = ravi
        assertEquals("Enter the bill number from the supplier's bill.", vm.problem())
        vm.billNo = "RT-9"
        assertNull(vm.problem())
        vm.step = 1
        assertEquals("Add the items on the bill.", vm.problem())
        vm.addScanned(rice, 2.0)
        // Scanning the same product again adds to its line and returns the new quantity: 2 + 1 =
        // 3.
        assertEquals(3.0, vm.addScanned(rice, 1.0), 0.0)
        assertNull(vm.problem())

        var done: String? = null
        // With final = false the bill is posted with status DRAFT.
        vm.save(s.app, final = false) { done = it }
        waitFor { done != null }
        assertEquals("Saved as a draft.", done)
        val bill = (s.backend["purchases/invoices/"] as JsonArray).single().asJsonObject
        assertEquals(listOf("41", "RT-9", "DRAFT"), listOf("vendor_id", "vendor_invoice_number", "status").map { bill[it].asString })
        val line = bill["items"].asJsonArray.single().asJsonObject
        // The quantity is sent as a decimal number, hence "3.0".
        assertEquals(listOf("30", "3.0", "50.0", "5.0"), listOf("product_id", "quantity", "unit_price", "tax_rate").map { line[it].asString })
    }

    @Test fun billLinesRules() {
        val vm = PurchaseWizardViewModel()
        vm.step = 1
        vm.lines = listOf(PLine(ledgerId = "70", name = "Transport", rate = ""))
        // A line with a ledgerId is a service line and needs a rate even without a product.
        assertEquals("Every service line needs an amount.", vm.problem())
        vm.lines = listOf(PLine(productId = "30", name = "Rice 1kg", qty = "0", rate = "50"))
        // A product line with quantity "0" counts as having no quantity.
        assertEquals("Every line needs a quantity.", vm.problem())

        // Goods received before the bill come onto it once, and only from the bill's supplier.
        val receipt = GoodsReceiptDto("60", number = "GRN-1", vendor = "41", vendorName = "Ravi Traders", items = listOf(
            GoodsReceiptItemDto("61", product = "30", productName = "Rice 1kg", unbilled = 4.0, rate = 48.0),
            GoodsReceiptItemDto("62", product = "30", productName = "Rice 1kg", unbilled = 0.0),
        ))
        vm.lines = emptyList()
        vm.vendor = PartyCacheEntity("42", "Someone else", "VENDOR")
        // A receipt from a different vendor is refused with a message, and no lines are added.
        assertEquals("GRN-1 is from Ravi Traders, not the supplier on this bill.", vm.addReceipt(receipt, mapOf("30" to rice)))
        vm.vendor = ravi
        assertNull(vm.addReceipt(receipt, mapOf("30" to rice)))
        // Only item "61" has unbilled stock. Item "62", with 0 unbilled, is skipped, and the 4.0
        // shows as "4".
        assertEquals(listOf("61" to "4"), vm.lines.map { it.grnItemId to it.qty })
        // Adding the same receipt again finds nothing left, so its items come onto the bill once.
        assertEquals("Nothing is waiting for its bill on GRN-1.", vm.addReceipt(receipt, mapOf("30" to rice)))
        // A scan never adds to a receipt's line.
        vm.addScanned(rice, 1.0)
        // The scan starts its own line instead of raising the receipt line's 4.
        assertEquals(listOf("4", "1"), vm.lines.map { it.qty })
    }

    @Test fun draftsBillsReturnsAndHsnSummary() = Shop("""
        "purchases/invoices/": [
          {"id": "50", "status": "DRAFT", "vendor_name": "Ravi Traders", "vendor_invoice_number": "RT-8",
           "invoice_date": "2025-01-10", "received_date": "2025-01-10", "grand_total": 525},
          {"id": "51", "status": "RECEIVED", "vendor_name": "Ravi Traders", "vendor_invoice_number": "RT-7",
           "invoice_date": "2025-01-02", "received_date": "2025-01-02", "grand_total": 1050,
           "debit_note_number": "DN-3", "amount": 105}],
        "purchases/invoices/hsn_summary/": {"rows": [{"hsn_code": "1006", "taxable_value": 1000, "total_value": 1050}]}
        """).use { s ->
        val vm = s.own(BackOfficeViewModel(s.db))
        // Bill "50" is a draft and bill "51" is received, so each list gets one.
        waitFor { vm.uiState.value.purchaseDraftsList.isNotEmpty() && vm.uiState.value.purchaseHistoryList.isNotEmpty() }
        assertEquals(listOf("50"), vm.uiState.value.purchaseDraftsList.map { it.id })
        assertEquals(listOf("51"), vm.uiState.value.purchaseHistoryList.map { it.id })

        vm.deleteDraft("50")
        waitFor { vm.uiState.value.purchaseDraftsList.isEmpty() }
        // Deleting a draft removes it from the backend as well as from the list.
        assertEquals(listOf("51"), (s.backend["purchases/invoices/"] as JsonArray).map { it.asJsonObject["id"].asString })

        var result: Pair<Boolean, String>? = null
        vm.returnPurchaseGoods("51", listOf(PurchaseReturnLine("52", quantity = "2")), "Damaged", "KHATA") { ok, msg -> result = ok to msg }
        waitFor { result != null }
        // The message is built from the response's debit_note_number and amount, with 105 shown as
        // "₹105.00".
        assertEquals(true to "Debit note DN-3 for ₹105.00 recorded.", result)

        vm.loadPurchaseHsnSummary(1)
        waitFor { vm.uiState.value.purchaseHsnSummary != null }
        assertEquals(listOf("1006"), vm.uiState.value.purchaseHsnSummary!!.rows.map { it.hsnCode })
    }
}
