/*
 * Runs checkout, sharing, scanning and the shift through BillingScreen and BillingViewModel
 * against a Backend signed in with a tea product and an open shift S1. Fields are built in order
 * for each test: the backend and session first, then the database and the view model, so the model
 * starts up signed in. sell waits until the shift is open and products have loaded, then shows the
 * screen. Tests click nodes through the compose rule and read results from uiState, the cache's
 * tea stock and the text the backend holds. The After step closes the screen, ends the model,
 * clears the session, then closes the backend and the database.
 */
package com.galdavio.pos.ui.billing

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.ui.books.KnownComponentActivity
import com.galdavio.pos.ui.books.end
import com.galdavio.pos.ui.books.settle
import com.galdavio.pos.ui.books.signedIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Checkout, printing and sharing, scanning and the shift on the Sell tab, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h800dp")
class CheckoutJobsTest {
    /**
     * The activity rule is ordered before the compose rule.
     */
    @get:Rule(order = 0) val known = KnownComponentActivity()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    /**
     * The backend's current shift S1 opened with 500, so the gate test can tell a new shift apart
     * by its float.
     */
    private val backend = signedIn(
        """{
        "catalog/products/export_cache/": {"count": 1, "products": [{"id": "tea", "name": "Tea", "uom": "PCS",
          "retail_selling_price": 10, "current_stock": 50, "track_inventory": true, "barcode": "8901"}]},
        "tenants/shifts/current/": {"id": "S1", "counter_code": "T1", "cashier_name": "Asha", "opening_cash_float": 500, "status": "OPEN"},
        "tenants/shifts/open/": {"id": "S2", "counter_code": "T1", "cashier_name": "Asha", "status": "OPEN"},
        "tenants/shifts/": [{"id": "S1", "z_report": {"counter_code": "T1", "cashier": "Asha", "actual_cash_counted": 520,
          "expected_cash_in_drawer": 520}}]
        }""",
    )
    private val db = openDb()
    /**
     * Built after the sign-in above, so its first shift and catalogue loads reach the backend.
     */
    private val vm = BillingViewModel(db)
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Null until show runs, so close can skip it.
     */
    private var screen: ActivityScenario<ComponentActivity>? = null

    @After fun close() { screen?.close(); vm.end(); ApiClient.clearSession(); backend.close(); db.close() }

    private fun sell() {
        // The screen is shown only after the shift is open and products exist, so the grid and
        // Charge button are reachable.
        settle({ vm.uiState.value.shiftState to vm.allProducts.value }) { (s, p) -> s == ShiftState.OPEN && p.isNotEmpty() }
        show(vm)
    }

    private fun show(model: BillingViewModel) {
        screen = ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { BillingScreen(model) } }
    }

    /**
     * The backend's sales/invoices/ entry as text, searched for payment fields.
     */
    private val sales get() = backend.text("sales/invoices/")
    /**
     * Tea's stock in the cache, which tracks sales and their undo.
     */
    private fun stock() = runBlocking { db.productCacheDao().getProductById("tea") }!!.currentStock

    @Test fun cashSaleGivesChange_isShared_thenUndone() {
        sell()
        vm.onBarcodeScanned("8901")
        vm.onBarcodeScanned("8901")
        // Two scans of 8901 give 2 × 10 = 20.
        settle({ vm.uiState.value.grandTotal }) { it == 20.0 }
        compose.onNodeWithText("Charge").performClick()
        settle({ vm.uiState.value.showCheckoutModal }) { it }
        // Tendering 50 against 20 leaves 30 change.
        compose.onNodeWithText("₹ 50").performClick()
        compose.onNodeWithText("Change", substring = false).assertExists()
        compose.onNodeWithText("Save").performClick()
        settle({ vm.uiState.value.lastCompletedInvoice }) { it != null }
        assertTrue(sales.contains("\"payment_mode\":\"CASH\",\"amount\":20.0"))
        compose.onNodeWithText("Change due ₹ 30.00").assertExists()
        // Tea's stock goes from 50 to 50 − 2 = 48.
        settle({ stock() }) { it == 48.0 }

        compose.onNodeWithText("WhatsApp").performClick()
        // The share starts an activity whose package and text are checked.
        val share = shadowOf(app).nextStartedActivity
        assertEquals("com.whatsapp", share.`package`)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Tea"))

        compose.onNodeWithText("New bill").performClick()
        // Undo brings the bill back as the active tab, clears the bar and returns the stock to 50.
        compose.onNodeWithText("Undo").performClick()
        settle({ vm.uiState.value.activeTab?.items?.size }) { it == 1 }
        assertNull(vm.uiState.value.undoBar)
        settle({ stock() }) { it == 50.0 }
    }

    @Test fun splitPaysPartByCashAndTheRestByUpi() {
        sell()
        vm.onBarcodeScanned("8901")
        vm.onBarcodeScanned("8901")
        settle({ vm.uiState.value.grandTotal }) { it == 20.0 }
        compose.onNodeWithText("Charge").performClick()
        settle({ vm.uiState.value.showCheckoutModal }) { it }
        compose.onNodeWithText("Split").performClick()
        // Entering 5 into the payment field records cash 5, and the rest, 20 − 5 = 15, goes by
        // UPI.
        compose.onNode(hasSetTextAction() and hasText("This payment", substring = true)).performTextInput("5")
        compose.onNodeWithText("Exact").performClick()
        compose.onNodeWithText("Add ₹ 5.00 by cash").performClick()
        // More than one node reads UPI; the last is clicked.
        compose.onAllNodesWithText("UPI").onLast().performClick()
        compose.onNodeWithText("Add ₹ 15.00 by UPI").performClick()
        compose.onNodeWithText("Save").performClick()
        settle({ vm.uiState.value.lastCompletedInvoice }) { it != null }
        // The message shows the whole sales text if either payment is missing.
        assertTrue(sales, sales.contains("\"payment_mode\":\"CASH\",\"amount\":5.0") && sales.contains("\"payment_mode\":\"UPI\",\"amount\":15.0"))
    }

    @Test fun cameraDialogTakesATypedCode() {
        sell()
        // Clicks the scan icon by its content description.
        compose.onNodeWithContentDescription("Scan").performClick()   // the search bar's scan icon
        compose.onNodeWithText("Type a barcode").performClick()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("8901")
        compose.onNodeWithText("Add").performClick()
        assertEquals("Tea", settle({ vm.uiState.value.activeTab?.items }) { !it.isNullOrEmpty() }!!.single().productName)
    }

    @Test fun shiftClosesWithItsZReport_aNewOneOpens_andDropsCash() {
        settle({ vm.uiState.value.activeShift?.id }) { it == "S1" }
        // A successful close returns null; the Z report is read from the seeded shift list.
        assertNull(runBlocking { vm.closeShift(520.0, "") })
        assertEquals(520.0, vm.uiState.value.lastZReport!!.actualCashCounted, 0.0)
        assertEquals(ShiftState.CLOSED, vm.uiState.value.shiftState)
        vm.openShift(1000.0)
        // The new shift's float is 1000.
        settle({ vm.uiState.value.activeShift?.openingFloat }) { it == 1000.0 }
        assertEquals(ShiftState.OPEN, vm.uiState.value.shiftState)
        vm.cashDrop(200.0, "")
        settle({ vm.uiState.value.cashDropRecorded }) { it }
        // The cash drop is posted as a CASH_DROP movement.
        assertTrue(backend.text("tenants/cash-movements/").contains("\"movement_type\":\"CASH_DROP\""))
    }

    @Test fun aSecondDecimalPointTypedAtTheGateIsRefused() {
        settle({ vm.uiState.value.activeShift?.id }) { it == "S1" }
        // Closing first puts the shift gate on screen.
        assertNull(runBlocking { vm.closeShift(520.0, "") })
        vm.dismissZReport()
        show(vm)
        val cash = compose.onNode(hasSetTextAction() and hasText("Opening cash", substring = true))
        cash.performTextInput("500.5")
        // After 500.5, the second decimal point is not taken, so the float stays 500.5.
        cash.performTextInput(".0")
        compose.onNodeWithText("Open shift").performClick()
        // The new shift reaches the state through Room after the gate opens; S1 had 500.
        assertEquals(500.5, settle({ vm.uiState.value.activeShift?.openingFloat }) { it != null && it != 500.0 }!!, 0.0)
    }

    @Test fun pettyExpenseIsRecordedAndTheTillStaysOpen() {
        sell()
        // The backend's current shift now shows the 50 as counted.
        backend.change("tenants/shifts/current/") { addProperty("petty_cash_expenses", 50) }   // the server counts it
        compose.onNodeWithText("Shift").performClick()
        compose.onNodeWithText("Petty expense").performClick()
        compose.onNode(hasSetTextAction() and hasText("Amount", substring = true)).performTextInput("50")
        compose.onNodeWithText("Record expense").performClick()
        // The wait also stops if the shift leaves OPEN, so a wrong closure fails the assertion
        // below instead of waiting.
        val after = settle({ vm.uiState.value }) { it.shiftState != ShiftState.OPEN || it.activeShift?.pettyExpenses == 50.0 }
        assertEquals(ShiftState.OPEN, after.shiftState)
        assertEquals("Expense recorded.", after.noticeMessage)
    }

    @Test fun aShiftLeftOpenOnAnEarlierDayIsClosedFromTheGate() {
        settle({ vm.uiState.value.shiftState }) { it == ShiftState.OPEN }
        // The current shift is now flagged left_open, which a new view model reads at start.
        backend.change("tenants/shifts/current/") { addProperty("left_open", true) }
        val nextDay = openDb()
        // A new view model on a new database acts as the next start of the app.
        val gate = BillingViewModel(nextDay)
        settle({ gate.uiState.value.shiftState }) { it == ShiftState.LEFT_OPEN }
        show(gate)
        compose.onNodeWithText("Close the earlier shift").performClick()
        settle({ gate.uiState.value.showShiftCloseDialog }) { it }
        compose.onNode(hasSetTextAction() and hasText("Cash counted", substring = true)).performTextInput("520")
        // More than one node reads Close shift; the last is clicked.
        compose.onAllNodesWithText("Close shift").onLast().performClick()
        assertEquals(520.0, settle({ gate.uiState.value.lastZReport }) { it != null }!!.actualCashCounted, 0.0)
        assertEquals(ShiftState.CLOSED, gate.uiState.value.shiftState)
        gate.end()
        // This view model and database belong to this test, so it closes them itself.
        nextDay.close()
    }
}
