/*
 * Checks two bill rules through plain calls with no backend: which bills can still be cancelled,
 * and what message a return gets for the quantities entered, where null means the return may go
 * ahead.
 */
package com.galdavio.pos.ui.sales

import com.galdavio.pos.data.local.entities.InvoiceEntity
import com.galdavio.pos.ui.billing.ReturnLineUi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the Bills tab's cancel and return rest on. */
class SalesRulesTest {
    /**
     * Builds a paid bill of 10.0 whose status and document type can be varied while the other
     * positional fields stay fixed.
     */
    private fun bill(status: String = "COMPLETED", docType: String = "TAX_INVOICE") =
        InvoiceEntity("1", "INV-1", "2026-12-01", docType, null, "PAID", status, 10.0, "", "{}")

    /**
     * An estimate is as cancellable as a tax invoice, while cancelled and returned statuses are
     * not.
     */
    @Test fun aBillCancelledOrReturnedAlreadyCantBeCancelled() {
        assertTrue(canCancelBill(bill()))
        assertTrue(canCancelBill(bill(docType = "ESTIMATE")))
        assertFalse(canCancelBill(bill("CANCELLED")))
        assertFalse(canCancelBill(bill("RETURNED")))
    }

    /**
     * Tea's line carries 3.0 and 1.0 and the expected message allows 2; Rice takes back its full
     * 2.5, so a fraction up to what is left passes.
     */
    @Test fun aReturnTakesBackSomethingAndAtMostWhatIsLeft() {
        val lines = listOf(ReturnLineUi("a", "Tea", 3.0, 1.0, 10.0), ReturnLineUi("b", "Rice", 2.5, 0.0, 60.0))
        assertEquals("Enter how many of an item come back.", returnProblem(lines, mapOf("a" to 0.0)))
        assertEquals("Only 2 of Tea can come back.", returnProblem(lines, mapOf("a" to 3.0)))
        assertNull(returnProblem(lines, mapOf("a" to 2.0, "b" to 2.5)))
    }
}
