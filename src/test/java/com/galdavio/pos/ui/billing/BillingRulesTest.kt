/*
 * Checks the rules a bill rests on through BillingViewModel on an in-memory database holding soap,
 * sugar and tea. stepItemBody is called directly with runBlocking, so each step's checks have
 * finished by the time the test reads the state. Other tests write to the database behind the view
 * model's back and wait for it to react: a new price, an old tab type, a party discount. setUp
 * waits for an active tab, and tearDown ends the model before closing the database.
 */
package com.galdavio.pos.ui.billing

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.local.entities.CartTabEntity
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.ui.books.end
import com.galdavio.pos.ui.books.settle
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules a bill rests on: stock caps on quantity steps, tab repair, pricing by party. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BillingRulesTest {
    private lateinit var db: PosDatabase
    private lateinit var vm: BillingViewModel
    private val lines get() = vm.uiState.value.activeTab?.items.orEmpty()
    /**
     * Three on hand makes the cap easy to hit in whole steps.
     */
    private val soap = ProductCacheEntity(id = "soap", name = "Soap", retailSellingPrice = 30.0, currentStock = 3.0)
    /**
     * A loose item whose stock, 1.25 kg, is not a whole number.
     */
    private val sugar = ProductCacheEntity(id = "sugar", name = "Sugar", uom = "KGS", retailSellingPrice = 45.0, currentStock = 1.25)

    @Before fun setUp() {
        db = openDb()
        runBlocking { db.productCacheDao().upsertAll(listOf(soap, sugar, tea)) }
        vm = BillingViewModel(db)
        settle({ vm.uiState.value.activeTab }) { it != null }
    }

    @After fun tearDown() { vm.end(); db.close() }

    @Test fun stepsStopAtStockThenAskToFixTheCount() {
        vm.onProductClick(soap)
        val line = settle({ lines }) { it.isNotEmpty() }.single()
        runBlocking { vm.stepItemBody(line, 5.0) }          // 6 asked, 3 on hand
        // From 1, a step of 5 asks for 6; the line stops at the 3 on hand without asking to fix
        // the count.
        val capped = settle({ lines }) { it.single().quantity == 3.0 }.single()
        assertNull(vm.uiState.value.stockFixTarget)
        runBlocking { vm.stepItemBody(capped, 1.0) }        // nothing left
        // A step from an exact stock cap leaves the quantity at 3 and instead names the product,
        // its unit and its count so the count can be corrected.
        assertEquals(StockFixTarget("soap", "Soap", "PCS", 3.0), vm.uiState.value.stockFixTarget)
        assertEquals(3.0, lines.single().quantity, 0.0)
        // Stepping 3 − 3 down to 0 removes the line rather than keeping a zero row.
        runBlocking { vm.stepItemBody(capped, -3.0) }       // down to zero removes the line
        settle({ lines }) { it.isEmpty() }
    }

    @Test fun looseItemsCapToWhatIsLeftAndUntrackedOnesNever() {
        vm.onProductClick(sugar)
        runBlocking { vm.stepItemBody(settle({ lines }) { it.isNotEmpty() }.single(), 1.0) }
        // From 1 kg a step of 1 would ask for 2, so the line is capped to the 1.25 left.
        assertEquals(1.25, settle({ lines }) { it.single().quantity != 1.0 }.single().quantity, 0.0)
        // With tracking off, stock no longer caps the line: 1 + 9 gives 10 although only 3 are on
        // hand.
        runBlocking { db.productCacheDao().upsertAll(listOf(soap.copy(trackInventory = false))) }
        vm.onProductClick(soap)
        runBlocking { vm.stepItemBody(settle({ lines }) { it.size == 2 }.first { it.productId == "soap" }, 9.0) }
        assertEquals(10.0, settle({ lines }) { l -> l.any { it.quantity == 10.0 } }.first { it.productId == "soap" }.quantity, 0.0)
    }

    @Test fun aRepriceOfAnOlderSnapshotKeepsTheLatestQuantity() {
        vm.onProductClick(soap)
        // This snapshot still has quantity 1.
        val old = settle({ vm.uiState.value.activeTab!! }) { it.items.isNotEmpty() }
        vm.onProductClick(soap)
        settle({ lines }) { it.single().quantity == 2.0 }
        runBlocking { db.productCacheDao().upsertAll(listOf(soap.copy(retailSellingPrice = 32.0))) }
        val job = vm.viewModelScope.launch { vm.reprice(listOf(old)) }  // as the tabs collector does
        settle({ job.isCompleted }) { it }
        // Repricing from the stale snapshot must not write its quantity 1 back over the stored 2.
        assertEquals(2.0, runBlocking { db.cartTabDao().getItems(old.tab.id) }.single().quantity, 0.0)
    }

    @Test fun tabsAreRepairedToTheShopsDocumentTypes() {
        // The old tab is written straight to the database with a type the shop does not use.
        runBlocking { db.cartTabDao().insertTab(CartTabEntity(id = "old", title = "Bill 9", docType = "CASH_MEMO", isGst = false)) }
        val fixed = settle({ vm.uiState.value.tabs }) { t -> t.any { it.tab.id == "old" && it.tab.docType == "TAX_INVOICE" } }
        // The repair also turns on GST for that tab.
        assertEquals(true, fixed.first { it.tab.id == "old" }.tab.isGst)
    }

    @Test fun aCustomersTradeDiscountRepricesTheBill() {
        // The party's 5% discount is in the cache as well as passed to setParty.
        runBlocking { db.partyCacheDao().upsertAll(listOf(PartyCacheEntity("p1", "Asha", discountPercent = 5.0))) }
        vm.onProductClick(tea)
        vm.onProductClick(tea)
        settle({ lines }) { it.singleOrNull()?.quantity == 2.0 }
        vm.setParty(PartyCacheEntity("p1", "Asha", discountPercent = 5.0))
        val line = settle({ lines }) { it.single().offerDiscount > 0 }.single()
        assertEquals(1.0, line.offerDiscount, 0.0)
        // Two teas at 10 make 20; 5% of that is 1, leaving 19.
        assertEquals(19.0, line.calculateLineTotal(), 0.0)
        vm.setParty(null)
        // Clearing the party drops the discount back to 0.
        assertEquals(20.0, settle({ lines }) { it.single().offerDiscount == 0.0 }.single().calculateLineTotal(), 0.0)
    }
}
