/*
 * Renders HelpScreen under a compose rule against seeded tickets and contact, and checks the text
 * it shows and the intent it starts. waitFor polls the semantics tree for up to 60 s for any node
 * whose text contains the given string. The diagnostics test reads the next started activity from
 * Robolectric's shadow application instead of waiting on the screen.
 */
package com.galdavio.pos.ui.help

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galdavio.pos.ui.books.KnownComponentActivity
import com.galdavio.pos.ui.books.signedIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The help page lists the tickets and the ways to reach support; a ticket opens its conversation. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w480dp-h1200dp")
class HelpScreenTest {
    @get:Rule(order = 0) val known = KnownComponentActivity()
    /**
     * With order 1 the compose rule runs inside the KnownComponentActivity rule, so that rule is
     * already in place when the compose rule starts its activity.
     */
    @get:Rule(order = 1) val compose = createComposeRule()
    private val backend = signedIn(
        """{
        "support/tickets/": {"unread": 1, "tickets": [{"id": "t1", "number": 7, "subject": "Printer is blank", "status": "OPEN"}]},
        "support/tickets/t1/": {"id": "t1", "number": 7, "subject": "Printer is blank", "status": "OPEN",
          "messages": [{"id": "m1", "from_support": true, "author": "Support", "body": "Which printer?"}]},
        "support/contact/": {"phone": "+91 80 1234 5678"}
        }""",
    )

    @After fun close() = backend.close()

    private fun waitFor(text: String) =
        compose.waitUntil(60_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun aTicketOpensItsConversation() {
        compose.setContent { HelpScreen(HelpViewModel(), {}) }
        waitFor("Call +91 80 1234 5678")
        // The ticket row's text joins the number and the subject, for example "#7" and "Printer is
        // blank".
        compose.onNodeWithText("#7 Printer is blank").performClick()
        waitFor("Which printer?")
    }

    @Test fun theDiagnosticsLogIsSent() {
        compose.setContent { HelpScreen(HelpViewModel(), {}) }
        compose.onNodeWithText("Send the diagnostics log").performClick()
        // The started intent is a chooser; the intent it wraps sits in EXTRA_INTENT, and its
        // subject is what gets checked.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("Galdavio diagnostics", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
