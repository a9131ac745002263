/*
 * Runs PricingViewModel's offers, customer types, price lists and party assignments against a
 * Backend loaded from a seed file. start sets up ApiClient against that backend, logs in and saves
 * the session before the view model first loads, then waits for lists and categories to arrive.
 * Each test calls a view-model job, waits with until, and checks the view model or the stored JSON
 * under a path.
 */
package com.galdavio.pos.ui.pricing

import android.app.Application
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.CustomerTypeDto
import com.galdavio.pos.data.remote.LoginRequest
import com.galdavio.pos.data.remote.PriceListItemDto
import com.galdavio.pos.data.remote.SchemeDto
import com.galdavio.pos.ui.books.settle
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.backend.Backend

/** The Prices & offers jobs through PricingViewModel, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PricingJobsTest {
    private lateinit var backend: Backend
    /**
     * Lazy, so the view model is created in start after ApiClient has its base URL and session.
     */
    private val vm by lazy { PricingViewModel() }

    @Before fun start() {
        backend = Backend(File("src/test/resources/khata-seed.json"))
        ApiClient.init(RuntimeEnvironment.getApplication())
        ApiClient.setBaseUrl(backend.url)
        val t = runBlocking { ApiClient.service.login(LoginRequest("owner", "owner123")).body()!! }
        ApiClient.saveSession(t.access, t.refresh, "owner")
        vm.load()
        // Tests assume the seeded lists and categories are present and loading has finished.
        until { vm.lists.isNotEmpty() && vm.categories.isNotEmpty() && !vm.loading }
    }

    @After fun stop() = backend.close()

    /**
     * Waits until ok returns true.
     */
    private fun until(ok: () -> Boolean) { settle(ok) { it } }

    private fun items(path: String) = (backend[path] as JsonArray).map { it.asJsonObject }

    @Test fun makesChangesAndDropsAnOffer() {
        var closed = 0
        // With no id the offer is created; closed counts how many times the dialog-close callback
        // ran.
        vm.saveOffer(SchemeDto(name = "Rice week", kind = "PERCENT_OFF", category = "c1", percent = "5")) { closed++ }
        until { vm.offers.size == 1 }
        assertEquals(1, closed)
        val made = vm.offers.single()
        // Switching to SLAB with null slabs still sends slab_basis QUANTITY and an empty slabs
        // array.
        vm.saveOffer(made.copy(kind = "SLAB", slabs = null, percent = "0")) { closed++ }
        until { closed == 2 }
        val sent = items("catalog/schemes/").single()
        assertEquals("QUANTITY", sent["slab_basis"].asString)
        assertEquals(0, sent["slabs"].asJsonArray.size())
        vm.deleteOffer(made)
        until { vm.offers.isEmpty() && !vm.loading }
    }

    @Test fun savesACustomerTypeWithItsPriceList() {
        vm.saveType(CustomerTypeDto(name = "Hotel", priceList = "pl-h", discountPercent = "2", creditDays = 15)) {}
        until { vm.types.size == 1 }
        assertEquals("Customer type saved.", vm.message)
        // The type's priceList is stored under price_list.
        assertEquals("pl-h", items("parties/customer-types/").single()["price_list"].asString)
    }

    @Test fun makesAPriceListAndSavesItsRates() {
        vm.newList("Caterers") {}
        until { vm.openList?.name == "Caterers" && !vm.loading }
        // The rates go to the list that newList left open.
        vm.saveItems(listOf(PriceListItemDto(product = "30", minQuantity = "10", price = "55")))
        until { vm.message == "Rates saved." }
        val list = items("catalog/price-lists/").first { it["name"].asString == "Caterers" }
        assertEquals("55", list["items"].asJsonArray.single().asJsonObject["price"].asString)
    }

    @Test fun givesACustomerAPriceListAndADiscountOrClearsThem() {
        val ravi = PartyCacheEntity("40", "Ravi Traders")
        // The seed has exactly one price list, so single picks it; the message names that list and
        // the 5% discount.
        vm.assign(ravi, vm.lists.single(), "5")
        until { vm.message != null }
        assertEquals("Ravi Traders: Hotels, 5% trade discount.", vm.message)
        val party: JsonObject = items("parties/parties/").first { it["id"].asString == "40" }
        assertEquals("pl-h", party["price_list"].asString)
        // A null list and a blank discount clear the party's price_list to "" and its
        // discount_percent to "0".
        vm.assign(ravi, null, "")
        until { vm.message == "Ravi Traders: normal rates." }
        assertEquals("", items("parties/parties/").first { it["id"].asString == "40" }["price_list"].asString)
        assertEquals("0", items("parties/parties/").first { it["id"].asString == "40" }["discount_percent"].asString)
    }

    @Test fun aFailedDeleteIsShownAsTheServerSaysIt() {
        // An id the backend doesn't hold gives "Not found." as the error, and the types list stays
        // empty.
        vm.deleteType(CustomerTypeDto(id = "gone", name = "Old"))
        until { vm.error != null }
        assertEquals("Not found.", vm.error)
        assertTrue(vm.types.isEmpty())
    }
}
