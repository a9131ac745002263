/*
 * Drives the counters review screen end to end under Robolectric in a wide window. A seeded
 * backend lists one counter with an open shift, and the test opens the close-shift dialog, types a
 * count below the expected cash, charges the shortage to the cashier and confirms. It then waits
 * for three things in turn: the shifts path must hold a request with charge_to_cashier true, the
 * Z-report heading must appear, and the print-failure text must show, since no printer is set up.
 */
package com.galdavio.pos.ui.counters

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.ui.books.settle
import com.galdavio.pos.ui.books.signedIn
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A shift closed from the counters page, its shortage charged to the cashier, and its Z report shown. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h800dp")
class CountersScreenTest {
    // Effects resume on the main thread, as they do in the app (the dialog's print ends with a toast).
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)
    /**
     * Seeds one counter whose open shift expects 1200.00, and the Z-report the screen shows after
     * closing. Counting 950 against 1200.00 gives the seeded discrepancy of -250.
     */
    private val backend = signedIn(
        """{
        "tenants/counters/review/": {"counters": [{"id": "K1", "label": "Till 1",
          "open_shift": {"id": "S1", "cashier": "Meena", "expected_cash": "1200.00"}}]},
        "tenants/shifts/": [{"id": "S1", "z_report": {"counter_code": "T1", "cashier": "Meena", "actual_cash_counted": 950,
          "discrepancy_amount": -250}}]
        }""",
    )
    /**
     * Kept so teardown can close the launched activity; it stays null if a test fails before
     * launching.
     */
    private var screen: ActivityScenario<ComponentActivity>? = null

    /**
     * Closes the activity first, then clears the signed-in session and shuts the backend this
     * class started.
     */
    @After fun close() { screen?.close(); ApiClient.clearSession(); backend.close() }

    @Test fun closeAShiftChargingTheShortage_thenItsZReportShows() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric only launches activities its package manager knows, so the plain
        // ComponentActivity is registered first.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        val vm = CountersReviewViewModel()
        screen = ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { CountersReviewScreen(onBack = {}, viewModel = vm) } }
        // The Close Shift button exists only once the view model has loaded the counter row, so
        // the clicks wait for it.
        settle({ vm.rows }) { it.isNotEmpty() }
        compose.onNodeWithText("Close Shift").performClick()
        compose.onNode(hasSetTextAction() and hasText("Cash counted")).performTextInput("950")
        compose.onNodeWithText("charge it to Meena", substring = true).performClick()
        compose.onNodeWithText("Close shift and print").performClick()
        // The shortage charge is proven from the request the backend received, not from the
        // screen.
        settle({ backend.text("tenants/shifts/") }) { it.contains("\"charge_to_cashier\":true") }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Day-end Z-report")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Couldn't print the Z-report", substring = true).assertExists()   // no printer set up
    }
}
