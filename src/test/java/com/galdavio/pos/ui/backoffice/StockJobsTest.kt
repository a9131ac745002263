/*
 * Drives the stock screen's jobs through BackOfficeViewModel, each test on a fresh Shop whose Room
 * cache is pre-filled with three products and one vendor party. Tests start the view model's jobs,
 * wait on its state with waitFor, then check the cache, the state and the JSON the backend was
 * left holding. The Shop, and every view model it owns, is closed by use at the end of each test.
 */
package com.galdavio.pos.ui.backoffice

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.ItemFormData
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.ui.books.settle
import com.google.gson.JsonArray
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The stock screen's jobs, through BackOfficeViewModel against the backend stand-in and the local cache. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StockJobsTest {
    /**
     * Rice has a reorder level under its stock (12 over 5), so it counts as neither low nor out of
     * stock.
     */
    private val rice = ProductCacheEntity(id = "30", name = "Rice 1kg", barcode = "890100", uom = "PCS", currentStock = 12.0,
        reorderLevel = 5.0, purchasePrice = 50.0, taxRate = 5.0)
    /**
     * Stock 3 under reorder level 5 makes this the only low-stock row; reorderQty 20 is the
     * quantity the reorder purchase proposes.
     */
    private val dal = ProductCacheEntity(id = "31", name = "Toor dal", sku = "DAL-1", currentStock = 3.0, reorderLevel = 5.0, reorderQty = 20.0)
    /**
     * Zero stock and no reorder level: it shows under OutOfStock but never under LowStock.
     */
    private val salt = ProductCacheEntity(id = "32", name = "Salt", currentStock = 0.0)

    /**
     * The cache rows are written before any view model is made, so its first emission already
     * holds them.
     */
    private fun shop(seed: String = "") = Shop(seed).also { s ->
        runBlocking {
            s.db.productCacheDao().upsertAll(listOf(rice, dal, salt))
            s.db.partyCacheDao().upsertAll(listOf(PartyCacheEntity("41", "Ravi Traders", "VENDOR")))
        }
    }

    /**
     * Reads the filtered list's current value, so it is only meaningful while a collector keeps
     * that flow running.
     */
    private fun BackOfficeViewModel.names() = inventoryProducts.value.map { it.name }

    /**
     * Hands settle the condition itself as the value and identity as the test, so it waits until
     * done() returns true.
     */
    private fun waitFor(done: () -> Boolean) { settle(done) { it } }

    @Test fun searchAndFilterTheStock() = shop().use { s ->
        val vm = s.own(BackOfficeViewModel(s.db))
        // Both flows are collected in the view model's scope for the whole test, so their value
        // fields are read while a collector is attached.
        vm.viewModelScope.launch { vm.inventoryProducts.collect() }
        vm.viewModelScope.launch { vm.lowStockProducts.collect() }
        // The unfiltered list comes back ordered by name.
        waitFor { vm.names() == listOf("Rice 1kg", "Salt", "Toor dal") }
        vm.setInventoryStockFilter(InventoryStockFilter.LowStock)
        // An item with no reorder level is never low, even with nothing left.
        waitFor { vm.names() == listOf("Toor dal") && vm.lowStockProducts.value == listOf(dal) }
        vm.setInventoryStockFilter(InventoryStockFilter.OutOfStock)
        waitFor { vm.names() == listOf("Salt") }
        vm.setInventoryStockFilter(InventoryStockFilter.All)
        // The padded, lower-case query still finds the product by its sku DAL-1, so the search
        // trims and ignores case.
        vm.setInventorySearchQuery(" dal-1 ")
        waitFor { vm.names() == listOf("Toor dal") }
    }

    /**
     * The backend's product entry carries new_stock 9, which the cache must end up holding.
     */
    @Test fun adjustStockKeepsTheServersCount() = shop(""""catalog/products/": [{"id": "30", "name": "Rice 1kg", "new_stock": 9}]""").use { s ->
        val vm = s.own(BackOfficeViewModel(s.db))
        vm.openAdjustmentDialog(rice)
        // A zero delta is refused at once with an error, before any request.
        vm.recordStockAdjustment(rice, "DAMAGE", 0.0, "")
        assertEquals("Adjustment delta cannot be 0", vm.uiState.value.error)

        vm.recordStockAdjustment(rice, "DAMAGE", -3.0, "torn bags")
        // The dialog closing marks the adjustment as finished.
        waitFor { !vm.uiState.value.showAdjustmentDialog }
        assertEquals("Rice 1kg: stock is now 9 PCS", vm.uiState.value.successMessage)
        // The cached count becomes the server's 9; here that also equals 12 − 3.
        assertEquals(9.0, runBlocking { s.db.productCacheDao().getById("30") }!!.currentStock, 0.0)
        // The adjustment request's fields are read back from the backend's first catalog/products/
        // entry.
        val sent = (s.backend["catalog/products/"] as JsonArray)[0].asJsonObject
        assertEquals(-3.0, sent["quantity_delta"].asDouble, 0.0)
        assertEquals("torn bags", sent["notes"].asString)
    }

    /**
     * The seed gives one branch, whose id the bill must carry, and a last-purchase answer of
     * vendor 41 at 48 with 5% tax.
     */
    @Test fun restockFromALowStockRow() = shop(""""tenants/branches/": [{"id": "20", "name": "Main"}],
        "purchases/invoices/last-vendor/": {"vendor_id": "41", "unit_price": 48, "tax_rate": 5}""").use { s ->
        val vm = s.own(BackOfficeViewModel(s.db))
        // Opening the restock starts the last-vendor lookup; confirming straight away runs before
        // it has answered.
        vm.openQuickRestock(dal)
        vm.confirmQuickRestock()
        // The supplier comes from the last purchase, which has not answered yet.
        assertEquals("Choose a supplier before restocking.", vm.uiState.value.quickRestockError)
        // The vendor and price are filled in from that answer.
        waitFor { vm.uiState.value.quickRestockVendor?.id == "41" && vm.uiState.value.quickRestockPrice == 48.0 }
        vm.updateQuickRestockQty(10.0)
        vm.updateQuickRestockBillNo("RT-77")
        vm.confirmQuickRestock()
        waitFor { !vm.uiState.value.showQuickRestock }
        assertNull(vm.uiState.value.quickRestockError)
        // Dal goes from 3 to 3 + 10 = 13 in the cache.
        assertEquals(13.0, runBlocking { s.db.productCacheDao().getById("31") }!!.currentStock, 0.0)
        val bill = (s.backend["purchases/invoices/"] as JsonArray).single().asJsonObject
        assertEquals("41", bill["vendor_id"].asString)
        assertEquals("RT-77", bill["vendor_invoice_number"].asString)
        assertEquals("20", bill["branch_id"].asString)
        val line = bill["items"].asJsonArray[0].asJsonObject
        // Each field is compared as a string, so the numbers are sent as 10.0 and 48.0.
        assertEquals(listOf("31", "10.0", "48.0"), listOf(line["product_id"], line["quantity"], line["unit_price"]).map { it.asString })
    }

    @Test fun addAnItemThenDeleteIt() = shop().use { s ->
        val vm = s.own(BackOfficeViewModel(s.db))
        var saved: Pair<Boolean, String?>? = null
        // createItem suspends, so it runs in the view model's scope and saved stays null until it
        // returns.
        vm.viewModelScope.launch { saved = vm.createItem(ItemFormData(name = "Sugar 1kg", barcode = "890200", sellingPrice = 48.0)) }
        waitFor { saved != null }
        assertEquals(true, saved!!.first)
        // The item's id is the one the backend gave its single new product entry.
        val id = (s.backend["catalog/products/"] as JsonArray).single().asJsonObject["id"].asString
        val cached = runBlocking { s.db.productCacheDao().getById(id) }!!
        assertEquals(listOf("Sugar 1kg", "890200"), listOf(cached.name, cached.barcode))

        var deleted: Pair<Boolean, String?>? = null
        vm.viewModelScope.launch { deleted = vm.deleteItem(cached) }
        waitFor { deleted != null }
        // Success is true with no message.
        assertEquals(true to null, deleted)
        assertNull(runBlocking { s.db.productCacheDao().getById(id) })
        // Deleting removes the item from both the cache and the backend's list.
        assertEquals(0, (s.backend["catalog/products/"] as JsonArray).size())
    }

    /**
     * The draft is stored under the "purchase" key of DeviceBranch, not in the view model.
     */
    @Test fun theReorderListIsKeptAsAPurchaseOnTheDevice() = shop().use { s ->
        s.own(BackOfficeViewModel(s.db)).startPurchaseFromReorder(listOf(dal))
        waitFor { DeviceBranch.draft("purchase") != null }
        // The next start of the app finds it again, at the suggested quantity and last cost.
        val again = s.own(BackOfficeViewModel(s.db))
        // A second view model built on the same cache loads that draft.
        waitFor { again.uiState.value.purchaseItems.isNotEmpty() }
        val item = again.uiState.value.purchaseItems.single()
        // The quantity 20.0 is dal's reorderQty.
        assertEquals(listOf("31", "20.0"), listOf(item.product.id, item.quantity.toString()))
    }
}
