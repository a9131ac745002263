/*
 * Renders the deliveries screen over the shared trips seed in a tall, narrow window, acting as a
 * driver or as the office. The driver tests open trip TR-1 and its stop, set an outcome and save,
 * then read what the backend stored under the trips path. The office test picks a candidate bill
 * for a new trip and checks the created trip's branch and invoice ids. Each step waits for its
 * text first, because the view model loads from the backend after setContent.
 */
package com.galdavio.pos.ui.deliveries

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.galdavio.pos.ui.books.KnownComponentActivity
import com.galdavio.pos.ui.books.signedIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The driver's and the office's screens: a stop recorded; a trip planned from the day's bills. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w480dp-h1200dp")
class DeliveriesScreenTest {
    /**
     * The order values make this rule apply before the compose rule.
     */
    @get:Rule(order = 0) val known = KnownComponentActivity()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val backend = signedIn(tripsSeed)

    @After fun close() = backend.close()

    /**
     * Waits up to 60 seconds for any node with exactly this text, and fails the test if none
     * appears.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(60_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The driver's app, on trip TR-1's stop at Ravi Stores. */
    private fun openDriversStop() {
        val vm = DeliveriesViewModel()
        // The driver role and isDriver flag give the driver's view, whose trip row reads as number
        // · route.
        compose.setContent { DeliveriesScreen(vm, cashierRole = "DRIVER", isDriver = true) }
        waitFor("TR-1 · North")
        compose.onNodeWithText("TR-1 · North").performClick()
        waitFor("Ravi Stores")
        compose.onNodeWithText("Ravi Stores").performClick()
    }

    @Test fun driverRecordsAStop() {
        openDriversStop()
        compose.onNodeWithText("Part delivered").performClick()
        // The cash is typed after choosing Part delivered; the check below finds it stored as the
        // string "500".
        compose.onNodeWithText("Cash").performTextInput("500")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(60_000) { backend.text("distribution/trips/").contains("\"outcome\":\"PARTIAL\"") }
        assertTrue(backend.text("distribution/trips/").contains("\"cash\":\"500\""))

    }

    @Test fun aStopSwitchedToReturnedSendsNoMoneyTypedBefore() {
        openDriversStop()
        compose.onNodeWithText("Cash").performTextInput("500")
        compose.onNodeWithText("Returned").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(60_000) { backend.text("distribution/trips/").contains("\"outcome\":\"RETURNED\"") }
        // Cash typed before switching to Returned must not reach the backend: the first stored
        // entry carries cash "0" instead.
        assertEquals("0", backend["distribution/trips/"]!!.asJsonArray[0].asJsonObject["cash"].asString)
    }

    @Test fun officePlansATripFromCandidateBills() {
        val vm = DeliveriesViewModel()
        compose.setContent { DeliveriesScreen(vm, cashierRole = "OWNER") }
        compose.onNodeWithText("+ New trip").performClick()
        waitFor("Kiran Mart")
        compose.onNodeWithText("Kiran Mart").performClick()
        // The button's text counts the picked bills, so one click on a candidate gives "1 bill".
        compose.onNodeWithText("Make the trip with 1 bill").performClick()
        waitFor("Refresh")    // the new trip's sheet
        // The new trip is the last entry under the trips path. Its branch must match B1, the
        // seed's only branch.
        val made = backend["distribution/trips/"]!!.asJsonArray.last().asJsonObject
        assertEquals("B1", made["branch_id"].asString)
        assertEquals("[\"I2\"]", made["invoice_ids"].toString())
    }
}
