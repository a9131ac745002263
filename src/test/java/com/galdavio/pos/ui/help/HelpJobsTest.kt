/*
 * Calls HelpViewModel and CrashReporter directly, with no UI, against a backend seeded with one
 * ticket, its one-message thread and a support contact. Each action starts asynchronous work, and
 * settle polls a getter until its predicate holds and returns the value it saw. The tests use this
 * to order their steps, for example loading tickets before opening one. The backend is closed
 * after each test.
 */
package com.galdavio.pos.ui.help

import android.app.Application
import android.net.Uri
import com.galdavio.pos.ui.books.settle
import com.galdavio.pos.ui.books.signedIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Help & feedback: tickets, a new one with a screenshot, the contact, and a crash report sent. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HelpJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = signedIn(
        """{
        "support/tickets/": {"tickets": [{"id": "t1", "number": 7, "subject": "Printer is blank", "status": "OPEN"}]},
        "support/tickets/t1/": {"id": "t1", "number": 7, "subject": "Printer is blank", "status": "OPEN",
          "messages": [{"id": "m1", "from_support": true, "author": "Support", "body": "Which printer?"}]},
        "support/contact/": {"phone": "+91 80 1234 5678", "hours": "9 to 6, Mon to Sat"}
        }""",
    )

    @After fun close() = backend.close()

    @Test fun aTicketIsOpenedRepliedToAndClosed() {
        val vm = HelpViewModel()
        vm.load()
        // Contact and tickets are awaited separately, since the contact arriving does not show
        // that the tickets list has filled.
        settle({ vm.contact }) { it != null }
        assertEquals("+91 80 1234 5678", vm.contact!!.phone)
        settle({ vm.tickets }) { it.isNotEmpty() }
        vm.openTicket(vm.tickets.single())
        // single() fails unless the opened ticket's thread holds exactly one message.
        assertEquals("Which printer?", settle({ vm.open }) { it != null }!!.messages!!.single().body)
        var replied = false
        vm.reply(app, "The 58 mm one", null) { replied = true }
        settle({ replied }) { it }
        vm.setStatus("CLOSED")
        // setStatus takes no callback, so the test waits for loading to drop and then expects no
        // error to be set.
        settle({ vm.loading }) { !it }
        assertEquals(null, vm.error)
    }

    @Test fun aNewTicketGoesWithItsScreenshot() {
        // A real three-byte file in the cache dir, so Uri.fromFile points at something the send
        // can read.
        val shot = File(app.cacheDir, "shot.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val vm = HelpViewModel()
        var done = false
        vm.send(app, "BUG", "The bill prints blank", 4, "", Uri.fromFile(shot)) { done = true }
        settle({ done }) { it }
        // Only the prefix is checked; the ticket number the server assigns is not.
        assertTrue(vm.message!!.startsWith("Sent as ticket #"))
    }

    @Test fun aCrashLeftFromLastTimeIsSentThenForgotten() {
        // Leaves a crash trace where sendPending reads it; after sending, the file must be gone
        // and its text must be the trace posted to support/crash/.
        val file = File(app.filesDir, "last_crash.txt").apply { writeText("java.lang.IllegalStateException: boom") }
        runBlocking { CrashReporter.sendPending(app) }
        assertFalse(file.exists())
        assertEquals("java.lang.IllegalStateException: boom", backend["support/crash/"]!!.asJsonArray[0].asJsonObject["trace"].asString)
    }
}
