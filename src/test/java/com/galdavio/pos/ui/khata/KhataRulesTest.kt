/*
 * Plain JVM tests of filterParties and BillAmountsState, with no Android runner. p builds cached
 * party rows. The four parties cover a balance just above zero, a supplier who is owed money, a
 * customer with dues and a phone number, and a zero balance.
 */
package com.galdavio.pos.ui.khata

import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.remote.OpenBillDto
import com.galdavio.pos.data.remote.PartyDueDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the Khata jobs rest on: which parties a filter keeps, and how money is spread over bills. */
class KhataRulesTest {
    private fun p(id: String, name: String, balance: Double, type: String = "CUSTOMER", phone: String = "") =
        PartyCacheEntity(id, name, type, phone, currentBalance = balance)

    /**
     * zara's 0.003 is below half a paisa (0.005), so it counts as settled and is left out of
     * TO_COLLECT.
     */
    private val parties = listOf(
        p("1", "zara", 0.003), p("2", "Arun", -50.0, "VENDOR"), p("3", "Bala", 10.0, phone = "98450"), p("4", "Chitra", 0.0),
    )

    @Test fun filtersTreatHalfAPaisaAsSettledAndListDuesFirst() {
        fun names(f: KhataFilter, q: String = "", dues: Map<String, PartyDueDto> = emptyMap()) =
            filterParties(parties, f, q, dues).map { it.name }
        // Arun and Bala, who have balances, come before Chitra and zara, whose balances count as
        // settled.
        assertEquals(listOf("Arun", "Bala", "Chitra", "zara"), names(KhataFilter.ALL))
        assertEquals(listOf("Bala"), names(KhataFilter.TO_COLLECT))
        assertEquals(listOf("Arun"), names(KhataFilter.TO_PAY))
        assertEquals(listOf("Arun"), names(KhataFilter.SUPPLIERS))
        assertEquals(listOf("Bala", "Chitra", "zara"), names(KhataFilter.CUSTOMERS))
        // Chitra's overdue of 0.001 counts as none, so only Bala is overdue.
        assertEquals(listOf("Bala"), names(KhataFilter.OVERDUE, dues = mapOf("3" to PartyDueDto(overdue = 5.0), "4" to PartyDueDto(overdue = 0.001))))
        assertEquals(listOf("Bala"), names(KhataFilter.ALL, "9845"))
        // A text match must still pass the filter: Bala is not a party that is to be paid.
        assertEquals(emptyList<String>(), names(KhataFilter.TO_PAY, "bala"))
    }

    private val bills = listOf(
        OpenBillDto("a", "INV-1", "2026-04-01", 100.0, 33.33, 30),
        OpenBillDto("b", "INV-2", "2026-04-09", 100.0, 100.0, 20),
    )

    @Test fun fillSpreadsOldestFirstUpToWhatEachBillOwes() {
        val st = BillAmountsState(bills)
        // Bills are filled oldest first: "a" takes all 33.33 it owes and "b" takes the other
        // 16.67. A negative amount clears every entry. 500 is capped at 33.33 + 100 = 133.33.
        st.fill(50.0)
        assertEquals(mapOf("a" to "33.33", "b" to "16.67"), st.amts.toMap())
        st.fill(-5.0)
        assertTrue(st.amts.isEmpty())
        st.fill(500.0)
        assertEquals(133.33, st.against(), 1e-9)
    }

    @Test fun aTypedAmountIsCappedAtTheBillAndThePayloadNeverGoesEmpty() {
        val st = BillAmountsState(bills)
        // The typed text still ends up at the bill's 33.33, and the state is marked manual.
        st.edit(bills[0], "5O0")
        assertTrue(st.manual)
        assertEquals("33.33", st.amts["a"])
        assertEquals(mapOf("a" to "33.33"), st.payload())
        // After clear, the payload still keeps bill "a" at "0.00" rather than going empty. Only a
        // state with no bills gives null.
        st.clear()
        assertEquals(mapOf("a" to "0.00"), st.payload())
        assertNull(BillAmountsState(emptyList()).payload())
    }
}
