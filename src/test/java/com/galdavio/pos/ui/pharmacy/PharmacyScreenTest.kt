/*
 * Renders PharmacyScreen under each business type and checks which sections appear. StoreProfile
 * is updated before setContent so the screen sees the type when it first composes. Waits are
 * capped at sixty seconds, and the shows helper matches text by substring.
 */
package com.galdavio.pos.ui.pharmacy

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.books.KnownComponentActivity
import com.galdavio.pos.ui.books.signedIn
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The H1 register is a chemist's: any other shop sees near expiry alone. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w480dp-h1200dp")
class PharmacyScreenTest {
    /**
     * Rule order 0 makes this rule apply before the compose rule at order 1.
     */
    @get:Rule(order = 0) val known = KnownComponentActivity()
    @get:Rule(order = 1) val compose = createComposeRule()
    /**
     * The lot has no bill_item_id, which the last test's disabled checkbox relies on.
     */
    private val backend = signedIn(
        """{
        "catalog/batches/expiry-returns/": [{"vendor_name": "Sri Pharma", "lots": [{"batch_id": "B1", "product": "Paracip 500",
          "batch_number": "PC12", "expiry_date": "2025-03-31", "days_left": 20, "quantity": "10", "returnable": "8", "value": "240"}]}],
        "sales/invoices/h1-register/": {"rows": [{"invoice_number": "INV-9", "drug": "Zolpi 10", "schedule": "H1", "doctor_name": "Dr. Iyer"}]}
        }""",
    )

    @After fun close() = backend.close()

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun aChemistSeesTheH1Register() {
        StoreProfile.update(StoreProfile.Profile(businessType = "PHARMACY"))
        compose.setContent { PharmacyScreen(PharmacyViewModel(), {}) }
        // The near-expiry list loads first in every case.
        compose.waitUntil(60_000) { shows("Paracip 500") }
        compose.onNodeWithText("H1 register").performClick()
        compose.waitUntil(60_000) { shows("Zolpi 10 (H1)") }
    }

    @Test fun oneBillSellingAnH1DrugFromTwoBatchesShowsBothRows() {
        // Adds a second row for the same invoice and drug but another batch, before the screen
        // loads the register.
        backend.change("sales/invoices/h1-register/") {
            getAsJsonArray("rows").add(JsonParser.parseString("""{"invoice_number": "INV-9", "drug": "Zolpi 10", "schedule": "H1", "batch": "Z2"}"""))
        }
        StoreProfile.update(StoreProfile.Profile(businessType = "PHARMACY"))
        compose.setContent { PharmacyScreen(PharmacyViewModel(), {}) }
        compose.onNodeWithText("H1 register").performClick()
        compose.waitUntil(60_000) { shows("batch Z2") }
        // Both rows are drawn with the same drug label, so there are two matching nodes.
        assertEquals(2, compose.onAllNodesWithText("Zolpi 10 (H1)").fetchSemanticsNodes().size)
    }

    @Test fun anotherShopSeesNearExpiryAlone() {
        // Any type other than PHARMACY hides both the H1 register and Substitutes.
        StoreProfile.update(StoreProfile.Profile(businessType = "KIRANA"))
        compose.setContent { PharmacyScreen(PharmacyViewModel(), {}) }
        compose.waitUntil(60_000) { shows("Paracip 500") }
        assertTrue(!shows("H1 register") && !shows("Substitutes"))
        // A lot that came on no supplier's bill can't be ticked to go back.
        compose.onNode(isToggleable()).assertIsNotEnabled()
    }
}
