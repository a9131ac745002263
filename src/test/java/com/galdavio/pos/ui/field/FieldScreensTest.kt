/*
 * Drives the field-sales app and the beat-planning screen in Robolectric against a backend seeded
 * from a JSON route map, then checks what the screens posted back to it. Each test calls show,
 * which launches a ComponentActivity, sets the composable on it and builds a Phone around that
 * activity. The test then taps and types through the Phone and reads the posted bodies with
 * backend.text. The order test first puts a product into the app's Room product cache so that the
 * item search has something to find. close shuts the scenario and then the backend after every
 * test.
 */
package com.galdavio.pos.ui.field

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.test.core.app.ActivityScenario
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.ui.books.KnownComponentActivity
import com.galdavio.pos.ui.books.signedIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.Phone

/** The salesman's pages and the office's beats, on the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w480dp-h1200dp")
class FieldScreensTest {
    @get:Rule(order = 0) val known = KnownComponentActivity()
    /**
     * Each key is a route and each value is its canned reply. The one shop, order and salesman are
     * why the screens must show Ravi Stores, SO-1 and Anil. Beats starts as an empty list, so "Mon
     * North" can only appear there once the screen posts it.
     */
    private val backend = signedIn(
        """{
        "distribution/field/today/": {"date": "2026-12-16", "totals": {}},
        "distribution/field/shops/": [
          {"id": "S1", "name": "Ravi Stores", "dues": 1200, "approval": "APPROVED"}
        ],
        "distribution/field/orders/quote/": {"totals": {"total": 90}},
        "distribution/field/orders/": [{"id": "O1", "number": "SO-1", "party_name": "Ravi Stores", "status": "OPEN", "grand_total": 90,
          "items": [{"product_name": "Tea", "quantity": 2, "rate": 45}]}],
        "distribution/salesmen/": [{"id": "M1", "name": "Anil", "cash_held": 800}],
        "distribution/beats/": []
        }""",
    )

    /**
     * Nullable so that close still works in a test that never called show.
     */
    private var scenario: ActivityScenario<ComponentActivity>? = null
    /**
     * Assigned inside onActivity in show, so any Phone call made before show fails on an
     * uninitialised lateinit.
     */
    private lateinit var phone: Phone

    @After fun close() {
        scenario?.close()
        backend.close()
    }

    private fun show(content: @Composable () -> Unit) {
        scenario = ActivityScenario.launch(ComponentActivity::class.java).also {
            // The content and the Phone are both set up on the activity inside onActivity, so the
            // Phone drives the same activity that holds the composable.
            it.onActivity { a -> a.setContent(content = content); phone = Phone(a) }
        }
    }

    /** Runs the phone until [ok] holds. */
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        // Advances the phone 50 ms per turn for up to 60 s of wall-clock time; on timeout, check
        // fails with the current screen dump as its message.
        while (!ok()) { check(System.currentTimeMillis() < end) { phone.screen() }; phone.run(50) }
    }

    @Test fun salesmanTakesAnOrderAtAShop() {
        runBlocking {
            // Puts product P1 "Tea" into the cache so the "Search items" step can find it; the
            // order sent later must then carry product_id P1.
            PosDatabase.getDatabase(RuntimeEnvironment.getApplication()).productCacheDao()
                .upsertAll(listOf(ProductCacheEntity(id = "P1", name = "Tea")))
        }
        show { FieldApp(onSignOut = {}) }
        phone.tap("Shops")
        phone.waitFor("Ravi Stores", 60)
        phone.tap("Ravi Stores")
        phone.tap("Take order")
        phone.type("Search items", "Tea")
        phone.tap("Tea")
        phone.waitFor("Total", 60)
        phone.tap("Send order")
        // "Back to shop" showing is taken as the order having been sent, so the posted body is
        // read only after it.
        phone.waitFor("Back to shop", 60)
        assertTrue(backend.text("distribution/field/orders/").contains("\"product_id\":\"P1\""))
    }

    @Test fun salesmanAddsAShopAndOpensAnOrder() {
        // The model is passed in so the test can read vm.page directly rather than through the
        // screen.
        val vm = FieldViewModel()
        show { FieldApp(onSignOut = {}, vm = vm) }
        phone.tap("Shops")
        phone.tap("Add a shop")
        phone.type("Shop name", "Lakshmi Kirana")
        phone.tap("Save shop")
        // The page going back to null is what marks the save as finished before the posted shops
        // are checked.
        until { vm.page == null }
        assertTrue(backend.text("distribution/field/shops/").contains("Lakshmi Kirana"))

        phone.tap("Orders")
        phone.waitFor("Ravi Stores", 60)
        phone.tap("Ravi Stores")
        phone.waitFor("Tea × 2", 60)
        // The cast fails if tapping the order row opened any page other than OrderDetail.
        assertEquals("SO-1", (vm.page as FieldPage.OrderDetail).order.number)
    }

    @Test fun officePlansABeat() {
        show { FieldBeatsScreen(onBack = {}) }
        phone.tap("Add beat")
        phone.type("Beat name", "Mon North")
        phone.tap("Salesman")
        phone.tap("Anil")
        phone.tap("Mon")
        phone.tap("Save")
        // Polls until the beat is posted; the weekdays list then shows that tapping Mon sent 1.
        until { backend.text("distribution/beats/").contains("\"name\":\"Mon North\"") }
        assertTrue(backend.text("distribution/beats/").contains("\"weekdays\":[1]"))
    }
}
