/*
 * Exercises OnlineOrdersViewModel and OnlineShopViewModel against a backend seeded with one online
 * order, WEB-1, a bill route that reports it as skipped, shop settings and a domain check reply.
 * The order tests call the model directly and wait on vm.message or vm.lastError. The settings
 * test renders OnlineShopSettings in a launched ComponentActivity and clicks through an empty
 * compose rule. order() reads the single stored order back to check its stage.
 */
package com.galdavio.pos.ui.online

import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.galdavio.pos.ui.books.settle
import com.galdavio.pos.ui.books.signedIn
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Online orders moved along, changed, cancelled and billed; the online shop's settings, domain and link. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OnlineJobsTest {
    /**
     * The empty rule sets no content itself; the activity launched in the settings test supplies
     * it.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val backend = signedIn(
        """{
        "orders/sales-orders/": [{"id": "O1", "number": "WEB-1", "source": "ONLINE", "stage": "NEW", "fulfilment": "DELIVERY",
          "contact_name": "Asha", "party": "P1", "items": [{"id": "l1", "product": "T1", "product_name": "Tea", "quantity": "2.000"}]}],
        "orders/sales-orders/bill/": {"skipped": [{"number": "WEB-1", "reason": "Tea is out of stock"}]},
        "storefront/settings/": {"slug": "ravi", "link": "https://shop.example/s/ravi", "active": true, "delivery_fee": "0",
          "hours": {"mon": {"open": "09:00", "close": "21:00"}}},
        "storefront/settings/check-domain/": {"custom_domain": "www.ravi.in", "domain_verified": true, "message": "Working."}
        }""",
    )

    @After fun close() = backend.close()

    /**
     * single() fails if the route ever holds more than one order.
     */
    private fun order() = backend["orders/sales-orders/"]!!.asJsonArray.single().asJsonObject

    @Test fun orderIsConfirmedPackedAndHandedOver() {
        val vm = OnlineOrdersViewModel()
        vm.load()
        val o = settle({ vm.open }) { it.isNotEmpty() }.single()
        // From NEW, the model's advance confirms the order and the stored stage becomes ACCEPTED.
        vm.advance(o, false)
        settle({ vm.message }) { it == "Order confirmed." }
        assertEquals("ACCEPTED", order()["stage"].asString)
        // From ACCEPTED the shop picks: out for delivery, or else ready for pickup.
        vm.advance(o.copy(stage = "ACCEPTED"), true)
        settle({ vm.message }) { it == "Out for delivery." }
        assertEquals("OUT", order()["stage"].asString)
        vm.advance(o.copy(stage = "ACCEPTED"), false)
        settle({ vm.message }) { it == "Ready for pickup." }
        assertEquals("READY", order()["stage"].asString)
        // o stays as first loaded, at NEW, so each later stage is simulated with copy(stage =
        // ...); from OUT the next step is Delivered.
        vm.advance(o.copy(stage = "OUT"), false)
        settle({ vm.message }) { it == "Delivered." }
    }

    @Test fun orderIsChangedCancelledAndABillTheServerSkipsSaysWhy() {
        val vm = OnlineOrdersViewModel()
        vm.load()
        val o = settle({ vm.open }) { it.isNotEmpty() }.single()
        var closed = false
        // Changes T1 to quantity 3; the callback sets closed, and the message names the contact
        // Asha.
        vm.change(o, listOf(mapOf("product_id" to "T1", "quantity" to "3", "unit_id" to null))) { closed = true }
        settle({ vm.message }) { it == "WEB-1 changed. Call Asha to tell them." }
        assertTrue(closed)
        vm.cancel(o)
        settle({ vm.message }) { it == "Order cancelled." }
        // The bill route replies with WEB-1 skipped, and its reason becomes lastError.
        vm.bill(o, "CASH", "K1")
        settle({ vm.lastError }) { it == "Tea is out of stock" }
    }

    @Test fun shopSettingsAreSavedWithBlanksFilledAndTheLinkCopied() {
        val vm = OnlineShopViewModel()
        val app = RuntimeEnvironment.getApplication()
        // Registers ComponentActivity with the shadow package manager so that
        // ActivityScenario.launch can resolve it.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { OnlineShopSettings(vm) {} } }
        // The settings must be loaded before Copy has a link to copy.
        settle({ vm.shop }) { it != null }
        compose.onNodeWithText("Copy").performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("https://shop.example/s/ravi", clip.getItemAt(0).text)

        // performScrollTo, because Save may sit below the visible area.
        compose.onNodeWithText("Save").performScrollTo().performClick()
        settle({ vm.message }) { it == "Saved." }
        val saved = backend["storefront/settings/"] as JsonObject
        // A blank fee goes as 0, a blank free-delivery amount as null, and days without hours are left out.
        assertEquals("0", saved["delivery_fee"].asString)
        // Passes whether the field is left out or posted as JSON null.
        assertTrue(saved["free_delivery_above"]?.isJsonNull ?: true)
        assertEquals(setOf("mon"), saved.getAsJsonObject("hours").keySet())
        // The test expects OnlineWatch.enabled to be on after saving a shop whose settings say
        // active.
        assertTrue(OnlineWatch.enabled)
    }

    @Test fun customDomainIsSavedThenChecked() {
        val vm = OnlineShopViewModel()
        vm.saveDomain("www.ravi.in")
        settle({ vm.message }) { it == "Domain saved." }
        // The check's message and domainVerified both come from the check-domain reply.
        vm.checkDomain()
        settle({ vm.message }) { it == "Working." }
        assertEquals(true, vm.shop!!.domainVerified)
    }
}
