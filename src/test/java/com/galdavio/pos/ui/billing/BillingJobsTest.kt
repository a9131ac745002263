/*
 * Runs the Sell tab's main jobs through BillingViewModel on a Room cache holding four shared
 * products, and defines fixtures the other billing tests also use. setUp fills an in-memory
 * database and waits for the first active tab before each test. tearDown ends the view model
 * before closing the database. Tests drive the model as the screen would, then read results back
 * from uiState with settle, which hands back the value once its test holds. Two tests go further:
 * one signs in against a seeded Backend, the other reopens a named database to check tabs persist.
 */
package com.galdavio.pos.ui.billing

import android.app.Application
import androidx.room.Room
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.local.entities.ItemUnit
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.LoginRequest
import com.galdavio.pos.ui.books.end
import com.galdavio.pos.ui.books.settle
import com.galdavio.pos.ui.components.KeypadMode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.backend.Backend

/**
 * With no name the database lives in memory and is lost on close; with a name it is file-backed,
 * so a second openDb with that name sees the same rows.
 */
internal fun openDb(name: String? = null): PosDatabase = RuntimeEnvironment.getApplication().let {
    if (name == null) Room.inMemoryDatabaseBuilder(it, PosDatabase::class.java).build()
    else Room.databaseBuilder(it, PosDatabase::class.java, name).build()
}

/**
 * Scanning its barcode 8901 finds it; the other fixtures use 8902 and no barcode at all.
 */
internal val tea = ProductCacheEntity(id = "tea", name = "Tea", barcode = "8901", retailSellingPrice = 10.0, currentStock = 50.0,
    categoryId = "bev", categoryName = "Drinks", sold30d = 9)
/**
 * One bag is a unit of 25 kg priced 1400, with its own barcode 8902, so scans and unit changes can
 * pick the bag instead of kilograms.
 */
internal val rice = ProductCacheEntity(id = "rice", name = "Rice", uom = "KGS", retailSellingPrice = 60.0, currentStock = 100.0,
    unitsJson = ItemUnit.encode(listOf(ItemUnit("bag", "Bag", 25.0, barcode = "8902", sellingPrice = 1400.0))))
/**
 * A parent with two variants and no stock tracking; shirtM is one of them, linked by parentId.
 */
internal val shirt = ProductCacheEntity(id = "shirt", name = "Shirt", variantCount = 2, trackInventory = false)
internal val shirtM = ProductCacheEntity(id = "shirt-m", name = "Shirt M", parentId = "shirt", variantLabel = "M", retailSellingPrice = 400.0, trackInventory = false)

/** The Sell tab's jobs, each through the view model as the screen drives it, on a Room catalogue. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BillingJobsTest {
    private lateinit var db: PosDatabase
    private lateinit var vm: BillingViewModel
    // Empty rather than null when no tab is active.
    private val lines get() = vm.uiState.value.activeTab?.items.orEmpty()

    @Before fun setUp() {
        db = openDb()
        runBlocking { db.productCacheDao().upsertAll(listOf(tea, rice, shirt, shirtM)) }
        vm = BillingViewModel(db)
        // Every test needs an active tab to add lines to, so setup waits until one exists.
        settle({ vm.uiState.value.activeTab }) { it != null }
    }

    // The view model's work is ended before the database it writes to closes.
    @After fun tearDown() { vm.end(); db.close() }

    @Test fun searchThenTapAddsTheItem() {
        // Only Tea matches "te" among the four products, so single() holds.
        vm.onSearchQueryChange("te")
        val found = settle({ vm.uiState.value.searchResults }) { it.isNotEmpty() }
        vm.onProductClick(found.single())
        vm.onProductClick(found.single())
        // Two taps on the same product merge into one line of quantity 2.
        assertEquals(2.0, settle({ lines }) { it.firstOrNull()?.quantity == 2.0 }.single().quantity, 0.0)
    }

    @Test fun scannedPackBarcodeAddsABagAndUnknownCodeSaysSo() {
        // The pack barcode picks the bag unit and its price rather than the kilogram price.
        vm.onBarcodeScanned("8902")
        val bag = settle({ lines }) { it.isNotEmpty() }.single()
        assertEquals("Bag", bag.unitName)
        assertEquals(1400.0, bag.unitPrice, 0.0)
        vm.onBarcodeScanned("0000")
        // An unknown code is reported through lastScan with ok false.
        assertFalse(settle({ vm.uiState.value.lastScan }) { it?.unknownCode == "0000" }!!.ok)
    }

    @Test fun keypadSetsQuantityRateAndDiscount() {
        // Digits typed before keypadEnter set the quantity.
        vm.openKeypad(tea)
        settle({ vm.uiState.value.keypadLine }) { it != null }
        "4".forEach { vm.keypadDigit(it.toString()) }
        vm.keypadEnter()
        settle({ lines }) { it.singleOrNull()?.quantity == 4.0 }
        vm.selectItem(0)
        // A typed rate replaces the catalogue price and locks it.
        vm.setKeypadMode(KeypadMode.PRICE)
        "12".forEach { vm.keypadDigit(it.toString()) }
        vm.keypadEnter()
        val priced = settle({ lines }) { it.single().unitPrice == 12.0 }.single()
        assertTrue(priced.priceLocked)
        vm.selectItem(0)
        vm.keypadApply(KeypadMode.DISC_PERCENT, 10.0)
        // Four at 12 is 48, and a 10% discount takes 4.8 off, leaving 43.2.
        assertEquals(43.2, settle({ lines }) { it.single().discountAmount > 0 }.single().calculateLineTotal(), 1e-9)
    }

    @Test fun unitAndBatchOfALine() {
        vm.onProductClick(rice)
        val line = settle({ lines }) { it.isNotEmpty() }.single()
        vm.setItemUnit(line, rice.units.single())
        val bag = settle({ lines }) { it.single().unitId == "bag" }.single()
        assertEquals(1400.0, bag.unitPrice, 0.0)
        // One bag carries a base quantity of 25 kg.
        assertEquals(25.0, bag.baseQuantity, 0.0)
        vm.setItemBatch(bag, com.galdavio.pos.data.remote.BatchDto("b1", "rice", "Rice", batchNumber = "R-7"))
        assertEquals("Batch R-7", settle({ lines }) { it.single().batchId == "b1" }.single().batchLabel)
    }

    // The seeded backend answers the login and the product export; the cashier's name comes from
    // the user's first_name.
    @Test fun catalogueAndCashierComeFromTheBackend() = Backend("""{
        "tenants/users/": [{"id": "1", "username": "owner", "password": "pw", "role": "OWNER", "first_name": "Asha"}],
        "catalog/products/export_cache/": {"count": 1, "products": [{"id": "30", "name": "Rice 1kg", "uom": "PCS", "retail_selling_price": 60}]}
    }""").use { backend ->
        ApiClient.init(RuntimeEnvironment.getApplication())
        // ApiClient keeps its base URL and session across tests, so this test sets both itself and
        // clears the session when it is done.
        ApiClient.setBaseUrl(backend.url)
        val tokens = runBlocking { ApiClient.service.login(LoginRequest("owner", "pw")).body()!! }
        ApiClient.saveSession(tokens.access, tokens.refresh, "owner")
        val online = BillingViewModel(openDb())
        // A view model made after sign-in loads its catalogue from the backend, with no rows in
        // its fresh database.
        assertEquals(listOf("Rice 1kg"), settle({ online.allProducts.value }) { it.isNotEmpty() }.map { it.name })
        assertEquals("Asha", settle({ online.uiState.value.currentCashier }) { it != null }!!.displayName)
        ApiClient.clearSession()
    }

    // The first view model is ended and its database closed before the reopen, so only what Room
    // wrote can reach the second.
    @Test fun parkedBillsAndTheirCustomerSurviveARestart() {
        var file = openDb("sell-tabs.db")
        runBlocking {
            file.productCacheDao().upsertAll(listOf(tea))
            file.partyCacheDao().upsertAll(listOf(PartyCacheEntity("p1", "Asha")))
        }
        val first = BillingViewModel(file)
        settle({ first.uiState.value.activeTab }) { it != null }
        first.onProductClick(tea)
        settle({ first.uiState.value.activeTab!!.items }) { it.isNotEmpty() }
        first.setParty(PartyCacheEntity("p1", "Asha"))
        first.createNewTab()
        // The first tab is renamed once the second exists.
        first.renameTab(settle({ first.uiState.value.tabs }) { it.size == 2 }[0].tab.id, "Table 4")
        // Waiting for both the title and the party makes sure they are stored before the close.
        settle({ first.uiState.value.tabs }) { it[0].tab.title == "Table 4" && it[0].tab.partyId == "p1" }
        first.end()
        file.close()

        file = openDb("sell-tabs.db")
        val again = BillingViewModel(file)
        val tabs = settle({ again.uiState.value.tabs }) { t -> t.size == 2 && t[0].tab.title == "Table 4" }
        // The first bill kept its one tea line; the new one is empty.
        assertEquals(listOf(1, 0), tabs.map { it.items.size })
        again.selectTab(tabs[0].tab.id)
        // Selecting the restored tab restores its customer.
        assertEquals("Asha", settle({ again.uiState.value.selectedParty }) { it != null }!!.name)
        again.closeTab(tabs[1].tab.id)
        settle({ again.uiState.value.tabs }) { it.size == 1 }
        again.end()
        file.close()
    }
}
