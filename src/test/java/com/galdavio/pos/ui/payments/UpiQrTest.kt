/*
 * Renders UpiQrScreen in a launched ComponentActivity over a Backend seeded with one UPI account,
 * then drives it through Compose test nodes. seed must run before show, since the screen reads the
 * account list when it opens. One test checks the QR and amount and copies the ID to the
 * clipboard. The other checks that a malformed UPI ID is refused and that a good one is posted
 * with its ledger id.
 */
package com.galdavio.pos.ui.payments

import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.galdavio.pos.data.store.SignedIn
import com.galdavio.pos.ui.books.settle
import com.galdavio.pos.ui.books.signedIn
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The shop's UPI QR for an amount, and a UPI ID set on an account that has none. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpiQrTest {
    /**
     * An empty rule, because the activity is launched by hand in show rather than by the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Set in seed, since each test shapes its own account.
     */
    private lateinit var backend: stubs.backend.Backend

    private fun seed(account: String) {
        backend = signedIn("""{"payments/upi-accounts/": {"shop_name": "Ravi Stores", "accounts": [$account]}}""")
    }

    @After fun close() = backend.close()

    /**
     * Polls until at least one node has the text, or contains it when substring is true.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        settle({ compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }) { it }

    /**
     * The role is set to OWNER before the screen opens. ComponentActivity is registered with
     * Robolectric's package manager so that ActivityScenario can launch it.
     */
    private fun show() {
        SignedIn.role = "OWNER"
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { UpiQrScreen({}) } }
    }

    @Test fun qrIsShownForAnAmountAndTheIdCopied() {
        seed("""{"ledger_id": "L1", "name": "HDFC", "upi_id": "ravi@okhdfcbank"}""")
        show()
        waitFor("SCAN TO PAY")
        compose.onNodeWithText("Amount ₹ (optional)").performTextInput("150")
        // The typed 150 is awaited in its two-decimal form.
        waitFor("150.00", substring = true)
        // The button is scrolled into view before the click, since the QR can push it off screen.
        compose.onNodeWithText("Copy ID").performScrollTo().performClick()
        val clip = (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("ravi@okhdfcbank", clip.getItemAt(0).text)
    }

    @Test fun upiIdThatIsNoIdIsRefusedThenAGoodOneSaved() {
        seed("""{"ledger_id": "L2", "name": "SBI"}""")
        show()
        waitFor("UPI ID for SBI")
        // A value with no "@" is refused on the spot, so the hint can be checked with no wait.
        compose.onNodeWithText("UPI ID for SBI").performTextReplacement("ravi at sbi")
        compose.onNodeWithText("Save UPI ID").performClick()
        compose.onNodeWithText("A UPI ID looks like shopname@okhdfcbank or 9876543210@ybl.").assertExists()
        compose.onNodeWithText("UPI ID for SBI").performTextReplacement("ravi@sbi")
        compose.onNodeWithText("Save UPI ID").performClick()
        // The saved body is posted over the seeded object at the same path, so the save has
        // arrived once that path holds a upi_id.
        val saved = settle({ backend["payments/upi-accounts/"] as JsonObject }) { it.has("upi_id") }
        assertEquals("L2", saved["ledger_id"].asString)
        assertEquals("ravi@sbi", saved["upi_id"].asString)
    }
}


