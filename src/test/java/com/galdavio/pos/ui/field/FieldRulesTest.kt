package com.galdavio.pos.ui.field

import android.app.Application
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.FieldShopDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the salesman's order draft and shop page rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FieldRulesTest {
    @Test fun theDraftBelongsToOneShopAndMergesItsLines() {
        val vm = FieldViewModel()
        val ravi = FieldShopDto("S1")
        val tea = ProductCacheEntity(id = "P1", name = "Tea")
        vm.startOrder(ravi)
        vm.addLine(tea, null, 2.0, ravi.id)
        vm.addLine(tea, null, 1.0, ravi.id)
        assertEquals(listOf(3.0), vm.lines.map { it.quantity })
        val id = vm.orderUuid
        // Back at the same shop: the cart and its order id stay, so a retry is not a second order.
        vm.startOrder(ravi)
        assertEquals(id, vm.orderUuid)
        vm.setQuantity(vm.lines.single(), 0.0, ravi.id)
        assertTrue(vm.lines.isEmpty())
        vm.addLine(tea, null, 1.0, ravi.id)
        // Another shop: a clean cart and a new order id.
        vm.startOrder(FieldShopDto("S2"))
        assertTrue(vm.lines.isEmpty())
        assertNotEquals(id, vm.orderUuid)
    }

    @Test fun directionsTakeTheMapLinkThenTheAddress() {
        assertEquals("https://maps/x", directionsUrl(FieldShopDto("S", mapUrl = "https://maps/x", address = "MG Road")))
        assertEquals(
            "https://www.google.com/maps/search/?api=1&query=MG%20Road%2C%20Pune",
            directionsUrl(FieldShopDto("S", address = "MG Road", city = "Pune")),
        )
        assertNull(directionsUrl(FieldShopDto("S", address = " ")))
    }
}
