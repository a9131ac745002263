/*
 * Renders the variants, choices and recipe dialogs with Compose against a Backend seeded for
 * product p1, then drives them through their visible text. Each test checks either what the
 * backend recorded or what the dialog shows. The seed also makes a save of the recipe fail with a
 * 400 and a detail line. Every wait polls for text to appear with compose.waitUntil, because each
 * dialog loads from the network and saves to it.
 */
package com.galdavio.pos.ui.components

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.ui.books.KnownComponentActivity
import com.galdavio.pos.ui.books.settle
import com.galdavio.pos.ui.books.signedIn
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The item's sizes and colours, choices and recipe dialogs, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ItemExtrasTest {
    /**
     * Runs first, so the activity the compose rule launches is registered before the rule starts
     * it.
     */
    @get:Rule(order = 0) val known = KnownComponentActivity()
    // Effects resume on the main thread, as they do in the app.
    @get:Rule(order = 1) val compose = createComposeRule(Dispatchers.Main)
    /**
     * Keys are request paths; the test expects the method-prefixed entry to make a PUT to the
     * recipe path come back refused with its detail.
     */
    private val backend = signedIn(
        """{"catalog/products/p1/variants/": {"option_types": [{"name": "Size", "values": ["S", "M"]}], "variants": [
              {"id": "v1", "name": "Tee S", "variant_label": "S", "retail_selling_price": 100, "barcode": "8901001"},
              {"id": "v2", "name": "Tee M", "variant_label": "M", "retail_selling_price": 120, "barcode": "8901002"}]},
            "catalog/modifier-groups/": [],
            "catalog/products/p1/recipe/": {"lines": [{"ingredient_id": "i1", "ingredient": "Cotton", "uom": "KG", "quantity": 0.2}]},
            "PUT catalog/products/p1/recipe/": {"status": 400, "body": {"detail": "Cotton is not stocked here."}}}"""
    )
    /**
     * Its id p1 matches the seeded paths.
     */
    private val item = ProductCacheEntity("p1", "Tee")

    @After fun close() = backend.close()

    /**
     * Waits up to 60 seconds for any node whose text matches, in full or as a substring.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(60_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun aNewPriceIsSavedAndTheVariantsKeepTheirBarcodes() {
        compose.setContent { VariantsDialog(item) {} }
        waitFor("2 variants")
        // The first price field belongs to the first variant, whose price goes from 100 to 110.
        compose.onAllNodes(hasSetTextAction() and hasText("Price ₹"))[0].apply { performTextClearance(); performTextInput("110") }
        compose.onNodeWithText("Save prices, barcodes & stock").performScrollTo().performClick()
        // Waits until the variants record holds a sellingPrice field, which the seeded reply
        // lacks, so the save has arrived.
        settle({ backend.text("catalog/products/p1/variants/") }) { "sellingPrice" in it }
        val sent = backend["catalog/products/p1/variants/"]!!.asJsonObject["variants"].asJsonArray.map { it.asJsonObject }
        // Prices go out as strings, and the second variant, left untouched, keeps 120.
        assertEquals(listOf("110", "120"), sent.map { it["sellingPrice"].asString })
        assertEquals(listOf("8901001", "8901002"), sent.map { it["barcode"].asString })
    }

    @Test fun aSavedChoiceGroupIsListed_andAnUnreachableServerIsShownInTheForm() {
        compose.setContent { ChoicesDialog(item) {} }
        waitFor("No choices yet", substring = true)
        compose.onNodeWithText("Make a choice").performClick()
        compose.onNode(hasSetTextAction() and hasText("Name, e.g. Size, Extras, Spice level")).performTextInput("Size")
        compose.onNode(hasSetTextAction() and hasText("Choice, e.g. Large")).performTextInput("Large")
        compose.onNodeWithText("Save").performClick()
        // The form has closed, and the list shows the new group.
        compose.waitUntil(60_000) { listOf("Make a choice", "Size").all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }

        // Closing the backend makes the next save fail to connect.
        backend.close()
        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithText("Save").performClick()
        waitFor("Failed to connect", substring = true)
        // After the failure the edit form stays open, with its title.
        compose.onNodeWithText("Edit Size").assertExists()
    }

    @Test fun aRecipeTheServerRefusesSaysWhy() {
        compose.setContent { RecipeDialog(item) {} }
        // The recipe line shows the ingredient with its unit in lower case.
        waitFor("Cotton (kg)")
        compose.onNodeWithText("Save recipe").performClick()
        // The refused save shows the server's detail.
        waitFor("Cotton is not stocked here.")
    }
}
