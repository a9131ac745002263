/*
 * Fills an in-memory Room PosDatabase with three cached products before each test and closes it
 * after. Each test scans one code through productCacheDao().resolveBarcode. A plain barcode must
 * find its product, a unit's barcode must find the base product along with that unit, and a scale
 * label must find the product by its PLU code, with a weight.
 */
package com.galdavio.pos.data.local

import android.app.Application
import androidx.room.Room
import com.galdavio.pos.data.local.entities.ItemUnit
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A scanned code resolves to a cached product: exact barcode, a unit's barcode, a scale label. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogBarcodeTest {
    private lateinit var db: PosDatabase

    /**
     * runBlocking because upsertAll suspends. The in-memory database is rebuilt for every test, so
     * no cached product carries over.
     */
    @Before fun setUp() = runBlocking {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PosDatabase::class.java).build()
        db.productCacheDao().upsertAll(listOf(
            ProductCacheEntity(id = "tea", name = "Tea", barcode = "8901234567890"),
            ProductCacheEntity(id = "rice", name = "Rice", uom = "KGS",
                unitsJson = ItemUnit.encode(listOf(ItemUnit("bag", "Bag", 25.0, barcode = "8900000000255")))),
            ProductCacheEntity(id = "apple", name = "Apples", uom = "KGS", pluCode = "123", retailSellingPrice = 200.0),
        ))
    }

    @After fun tearDown() = db.close()

    @Test fun exactBarcode() = runBlocking {
        val scan = db.productCacheDao().resolveBarcode("8901234567890")!!
        assertEquals("tea", scan.product.id)
        // A direct barcode match counts as one base unit.
        assertEquals(1.0, scan.baseQuantity, 0.0)
    }

    @Test fun unitBarcodeGivesBaseItemWithItsUnit() = runBlocking {
        val scan = db.productCacheDao().resolveBarcode("8900000000255")!!
        assertEquals("rice", scan.product.id)
        assertEquals("bag", scan.unit?.id)
        // The Bag unit holds 25.0 of the base KGS unit, so scanning its barcode gives a
        // baseQuantity of 25.
        assertEquals(25.0, scan.baseQuantity, 0.0)
    }

    @Test fun scaleLabelGivesPluItemAndWeight() = runBlocking {
        // "20" prefix, PLU 00123, 1250 g, check digit 6
        val scan = db.productCacheDao().resolveBarcode("2000123012506")!!
        assertEquals("apple", scan.product.id)
        // The label's 1250 g is read as 1.25 of the KGS unit, in quantity rather than
        // baseQuantity.
        assertEquals(1.25, scan.quantity, 0.0)
    }
}
