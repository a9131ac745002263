/*
 * Uses a file-backed PosDatabase, tabs-test.db, to show that a parked bill tab outlives the
 * database. One instance writes a tab and two lines and is closed. A second instance then reads
 * them back through getTabsWithItemsFlow and checks the title, party name, item names and total.
 */
package com.galdavio.pos.data.local

import android.app.Application
import androidx.room.Room
import com.galdavio.pos.data.local.entities.CartItemEntity
import com.galdavio.pos.data.local.entities.CartTabEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A parked bill tab and its lines survive closing the database and opening it again. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OpenTabsTest {
    /**
     * A file database, not an in-memory one, so closing it keeps the rows for the next open() to
     * find.
     */
    private fun open() =
        Room.databaseBuilder(RuntimeEnvironment.getApplication(), PosDatabase::class.java, "tabs-test.db").build()

    @Test fun parkedTabSurvivesReopen() = runBlocking {
        val first = open()
        first.cartTabDao().insertTab(CartTabEntity(id = "t1", title = "Bill 1", partyName = "Asha"))
        first.cartTabDao().insertItem(CartItemEntity(id = "i1", tabId = "t1", productName = "Tea", quantity = 2.0, unitPrice = 10.0))
        // The 55.0 expected below is 2 × 10 for Tea plus 35 for Cake, whose quantity is left at
        // its default.
        first.cartTabDao().insertItem(CartItemEntity(id = "i2", tabId = "t1", productName = "Cake", unitPrice = 35.0))
        first.close()

        val again = open()
        // first() takes the flow's first emission, the rows stored at that moment.
        val tabs = again.cartTabDao().getTabsWithItemsFlow().first()
        // Closed before asserting; the tabs are already read into memory.
        again.close()
        assertEquals(listOf("Bill 1"), tabs.map { it.tab.title })
        assertEquals("Asha", tabs[0].tab.partyName)
        assertEquals(setOf("Tea", "Cake"), tabs[0].items.map { it.productName }.toSet())
        assertEquals(55.0, tabs[0].items.sumOf { it.calculateLineTotal() }, 0.0)
    }
}
