/*
 * Calls ImportViewModel against a backend whose items route always answers with the same commit
 * result: 2 created, 1 updated, 1 skipped and one row error. Because the dry run and the real
 * import get the same counts, the test tells them apart by whether vm.message is set. The template
 * route answers with a bare CSV header.
 */
package com.galdavio.pos.ui.imports

import android.app.Application
import com.galdavio.pos.ui.books.settle
import com.galdavio.pos.ui.books.signedIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A file checked (dry run), then imported; a blank template downloaded. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ImportJobsTest {
    private val backend = signedIn(
        """{
        "imports/items/": {"mode": "commit", "rows": 3, "created": 2, "updated": 1, "skipped": 1,
          "errors": [{"row": 4, "error": "No name"}], "stock_value": "1200"},
        "imports/template/items/": "name,price,stock"
        }""",
    )

    @After fun close() = backend.close()

    @Test fun aFileIsCheckedThenImported() {
        val vm = ImportViewModel()
        val file = "name,price\nRice,60\n".toByteArray()
        // With the fourth argument false the call is the check: result fills with the counts, but
        // message stays null.
        vm.send("items", "items.csv", file, false, "CUSTOMER")
        assertEquals(2, settle({ vm.result }) { it != null }!!.created)
        assertEquals(null, vm.message)
        vm.send("items", "items.csv", file, true, "CUSTOMER")
        // The message is built from the seeded counts: created 2, updated 1, skipped 1.
        assertEquals("Imported: 2 new, 1 updated, 1 skipped.", settle({ vm.message }) { it != null })
    }

    @Test fun aBlankTemplateIsDownloaded() {
        // template returns raw bytes, which decodeToString reads as UTF-8 and compares with the
        // seeded header.
        assertEquals("name,price,stock", runBlocking { ImportViewModel().template("items") }!!.decodeToString())
    }
}
