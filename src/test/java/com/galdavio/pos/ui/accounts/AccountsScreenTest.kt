package com.galdavio.pos.ui.accounts

import android.app.Application
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.LoginRequest
import com.galdavio.pos.ui.books.KnownComponentActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.backend.Backend

/** The jobs whose work sits in the Accounts screens themselves, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountsScreenTest {
    // The test activity of the Compose rule, made known to the package manager before it starts.
    @get:Rule(order = 0) val known = KnownComponentActivity()
    @get:Rule(order = 1) val compose = createComposeRule()
    private lateinit var backend: Backend

    @Before fun signIn() {
        backend = Backend(File("src/test/resources/accounts-seed.json"))
        ApiClient.init(RuntimeEnvironment.getApplication())
        ApiClient.setBaseUrl(backend.url)
        val t = runBlocking { ApiClient.service.login(LoginRequest("owner", "owner123")).body()!! }
        ApiClient.saveSession(t.access, t.refresh, "owner")
    }

    @After fun stop() = backend.close()

    private fun waitFor(text: String) =
        compose.waitUntil(60_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openTab(title: String) {
        compose.setContent { AccountsScreen(AccountsViewModel(), "OWNER", onBack = {}) }
        compose.onNodeWithText(title).performScrollTo().performClick()
    }

    @Test fun monthByMonthProfitAndLossThenBalanceSheet() {
        openTab("By month")
        waitFor("May 2025")
        compose.onNodeWithText("Sales").assertExists()
        // The second "Balance sheet" is the chip of this tab; the first is the tab itself.
        compose.onAllNodesWithText("Balance sheet")[1].performClick()
        waitFor("Total assets")
    }

    @Test fun costCentreAddedAndAnotherSwitchedOff() {
        openTab("Cost centres")
        waitFor("Main shop")
        compose.onNode(hasSetTextAction() and hasText("New cost centre")).performTextInput("Godown")
        compose.onNodeWithText("Add").performClick()
        waitFor("Godown")
        compose.onAllNodes(isToggleable())[0].performClick()
        val centres = backend["accounting/cost-centres/"] as JsonArray
        compose.waitUntil(60_000) { !centres[0].asJsonObject["is_active"].asBoolean }
        assertEquals("Godown", centres[1].asJsonObject["name"].asString)
    }

    @Test fun editLogListsTheChanges() {
        openTab("Edit log")
        waitFor("PV-1: 11000 became 12000")
    }

    @Test fun upiSettlementReachesTheBankLessTheFee() {
        // The stand-in answers under its own lock, so holding it lets it answer only once the dialog has composed. The
        // rule resumes the load on OkHttp's thread (the app resumes it on the main thread), and a state written there
        // during the dialog's first composition is lost.
        synchronized(backend) {
            compose.setContent { SettlementsView(onDismiss = {}) }
            waitFor("Loading…")
        }
        waitFor("UPI payments")
        val received = compose.onNode(hasSetTextAction() and hasText("Amount the bank received"))
        received.assert(hasText("1000"))

        received.performTextClearance()
        compose.onNodeWithText("Mark settled").performScrollTo().performClick()
        compose.onNodeWithText("Enter the amount the bank received.").assertExists()

        received.performTextInput("982.50")
        compose.onNode(hasSetTextAction() and hasText("Fee kept back")).assert(hasText("17.50"))
        compose.onNodeWithText("Mark settled").performScrollTo().performClick()
        val sent = backend["accounting/settlements/"] as JsonObject
        compose.waitUntil(60_000) { sent.has("received") }
        assertEquals(listOf("UPI", "hdfc", "982.50", "17.50"), listOf("kind", "bank_account_id", "received", "fee").map { sent[it].asString })
    }

    // A tall screen, so the statement lines show without scrolling.
    @Config(qualifiers = "h1200dp")
    @Test fun billAmountsTypedForOnePartyAreNotBookedForAnother() {
        openTab("Bank reconciliation")
        waitFor("UPI RAVI TRADERS")
        // The second line's Match: UPI RAVI TRADERS.
        compose.onAllNodesWithText("Match")[1].performClick()
        waitFor("Mehta Stores")
        compose.onAllNodesWithText("Book")[0].performClick()
        waitFor("INV-9 · ₹ 12,000.00 due")
        compose.onNode(hasSetTextAction() and hasText("Amount")).performTextInput("12000")
        compose.onAllNodesWithText("Book")[1].performClick()
        waitFor("INV-12 · ₹ 800.00 due")
        compose.onNodeWithText("Record receipt").performClick()
        compose.waitUntil(60_000) { backend["accounting/bank/lines/L2/party/"] != null }
        val booked = (backend["accounting/bank/lines/L2/party/"] as JsonArray).single().asJsonObject
        assertEquals("p2", booked["party_id"].asString)
        assertFalse(booked.has("bill_amounts"))
    }
}
