/*
 * Renders the office's salesmen and visits screens over a seed with one salesman holding 800, an
 * empty handover list, and a check answering 700 counted against 800. The cash test types the
 * count, checks it, waits for the Difference line and takes the cash, then waits for the backend
 * to hold a handover with counted 700. The visits test only waits for the seeded visit's outcome
 * label.
 */
package com.galdavio.pos.ui.field

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.galdavio.pos.ui.books.KnownComponentActivity
import com.galdavio.pos.ui.books.signedIn
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The office's salesmen and visits screens, on the stand-in (approving shops: FieldJobsTest). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w480dp-h1200dp")
class FieldOfficeScreensTest {
    /**
     * The order values make this rule apply before the compose rule.
     */
    @get:Rule(order = 0) val known = KnownComponentActivity()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val backend = signedIn(
        """{
        "distribution/field/visits/": [{"id": "V1", "party": "Ravi Stores", "salesman": "Anil", "outcome": "ORDER", "outcome_label": "Order taken"}],
        "distribution/field/handovers/": [],
        "distribution/field/handovers/check/": {"expected": 800, "counted": 700, "difference": -100},
        "distribution/salesmen/": [{"id": "M1", "name": "Anil", "cash_held": 800}]
        }""",
    )

    @After fun close() = backend.close()

    private fun waitFor(text: String) =
        compose.waitUntil(60_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Success is read from the backend rather than the screen: the handovers path must come to
     * hold counted 700.
     */
    @Test fun officeTakesCashFromASalesman() {
        compose.setContent { FieldSalesmenScreen(onBack = {}) }
        waitFor("Anil")
        compose.onNodeWithText("Take cash").performClick()
        compose.onNodeWithText("Counted (₹)").performTextInput("700")
        compose.onNodeWithText("Check the count").performClick()
        waitFor("Difference")
        compose.onNodeWithText("Take the cash").performClick()
        compose.waitUntil(60_000) { backend.text("distribution/field/handovers/").contains("\"counted\":700") }
    }

    @Test fun officeSeesTheDaysVisits() {
        compose.setContent { FieldVisitsScreen(onBack = {}) }
        waitFor("Order taken")
    }
}
