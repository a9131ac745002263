/*
 * Drives the staff and payroll jobs through StaffViewModel the way the screen would, against a
 * Backend seeded with one employee, an attendance mark, a draft payroll, statutory dues, a salary
 * receipt, HR settings and two money accounts. Each test calls a job, waits with settle for the
 * state to change, then checks the state or the records the backend stored. signedIn, which other
 * tests in the package share, starts that backend, points ApiClient at it and logs in as the
 * owner.
 */
package com.galdavio.pos.ui.staff

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.LoginRequest
import com.galdavio.pos.ui.books.settle
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.Backend

/** A stand-in backend started with [seed] (paths under api/v1/), signed in as its owner. */
internal fun signedIn(seed: String): Backend {
    // The seed is a run of object members without braces, joined after the owner user, so callers
    // pass only their own paths.
    val backend = Backend("""{"tenants/users/": [{"id": "1", "username": "owner", "password": "pw", "role": "OWNER"}], $seed}""")
    ApiClient.init(ApplicationProvider.getApplicationContext())
    ApiClient.setBaseUrl(backend.url)
    // Logs in through the API and saves the returned tokens; the !! makes a failed login end the
    // test at once.
    runBlocking { ApiClient.service.login(LoginRequest("owner", "pw")).body()!!.let { ApiClient.saveSession(it.access, it.refresh, "owner") } }
    return backend
}

/** The Staff & payroll jobs, each through StaffViewModel as the screen drives it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StaffJobsTest {
    private val backend = signedIn("""
        "hr/employees/": [{"id": "E1", "name": "Ravi", "joined_on": "2024-04-01", "monthly_salary": 12000}],
        "hr/attendance/": [{"employee_id": "E1", "name": "Ravi", "date": "2025-01-10", "counts_as": "WEEK_OFF"}],
        "hr/payroll/": {"id": "P1", "month": "2025-01", "status": "DRAFT", "payslips": [{"id": "S1", "employee_id": "E1", "name": "Ravi", "net": 12000, "due": 12000}]},
        "hr/payslips/": [{"id": "S1", "employee_id": "E1", "name": "Ravi", "net": 12000, "due": 12000}],
        "hr/statutory/": {"month": "2025-01", "due": {"PF": 1440}, "left": {"PF": 1440}},
        "hr/receipts/salary/": [{"id": "R1", "kind": "SALARY", "name": "Ravi", "date": "2025-01-31", "amount": 12000}],
        "hr/settings/": {"require_qr_check_in": false},
        "accounting/money-accounts/": [
            {"id": "L1", "name": "Cash", "group_id": "g1", "group": "Cash-in-hand", "nature": "ASSET"},
            {"id": "L2", "name": "HDFC", "group_id": "g2", "group": "Bank Accounts", "nature": "ASSET"}]
    """)
    /**
     * Declared after backend, so the property initialisers sign in before the view model is built.
     */
    private val vm = StaffViewModel()
    /**
     * A getter, so each access reads the latest state value.
     */
    private val state get() = vm.state.value

    @After fun stop() = backend.close()

    private fun stored(path: String) = backend[path] as JsonArray
    private fun last(path: String) = stored(path).last() as JsonObject

    @Test fun marksTheDayAndSeesTheMonth() {
        vm.setDate("2025-01-10")
        settle({ state.attendance }) { it.isNotEmpty() }
        vm.mark("E1", "PRESENT")
        settle({ state.attendance.single().status }) { it == "PRESENT" }
        assertEquals("2025-01-10", last("hr/attendance/")["date"].asString)
        assertNotNull(runBlocking { vm.monthOf("E1") })
    }

    @Test fun runsPayrollAdjustFinalizeAndPay() {
        vm.open(StaffTab.PAYROLL)
        settle({ state.payroll?.payslips }) { it?.size == 1 }
        var closed = 0
        // The callback counts closes, and the test waits for it before reading the stored payslip.
        vm.adjust("S1", "500", "", "") { closed++ }
        settle({ closed }) { it == 1 }
        assertEquals("0", (stored("hr/payslips/")[0] as JsonObject)["other_deduction"].asString)
        vm.finalize()
        settle({ state.info }) { it?.startsWith("Salaries for") == true }
        vm.loadMoneyAccounts()
        settle({ state.moneyAccounts }) { it.size == 2 }
        // L2 is HDFC under Bank Accounts, while L1 sits under Cash-in-hand.
        vm.pay("S1", "12000", "L2") { closed++ }
        settle({ state.info }) { it == "Salary paid." }
        // A ledger outside the cash groups pays by bank transfer.
        assertEquals("BANK_TRANSFER", (stored("hr/payslips/")[0] as JsonObject)["payment_mode"].asString)
    }

    @Test fun statutoryDuesShowExportAndPay() {
        vm.open(StaffTab.PAYROLL)
        // settle returns the statutory value it waited for; PF left must be exactly 1440.
        assertEquals(1440.0, settle({ state.statutory }) { it != null }!!.left["PF"]!!, 0.0)
        assertTrue(runBlocking { vm.statutoryCsv() }!!.isNotBlank())
        // With null as the fourth argument the stored payment mode is still BANK_TRANSFER, unlike
        // the advance further down, which goes out as cash.
        vm.payStatutory("PF", "1440", "CH-1", null) {}
        settle({ state.info }) { it == "Payment recorded." }
        assertEquals("BANK_TRANSFER", last("hr/statutory/pay/")["payment_mode"].asString)
    }

    @Test fun anotherMonthWhoseRegisterFailsShowsNoneAndSaysSo() =
        signedIn(""""GET hr/statutory/": {"status": 200, "body": {"month": "2025-01", "left": {"PF": 1440}}}""").use { b ->
            val vm = StaffViewModel()
            vm.open(StaffTab.PAYROLL)
            settle({ vm.state.value.statutory }) { it != null }
            // Sets the status to 500 so that the next read fails.
            b.change("GET hr/statutory/") { addProperty("status", 500) }   // the next month's register fails
            vm.setMonth(1)
            // Moving one month on with a failing answer clears the earlier month's register
            // instead of leaving it shown.
            settle({ vm.state.value.statutory }) { it == null }
            assertEquals("Couldn't load the statutory register.", vm.state.value.error)
        }

    @Test fun addsEditsAndAdvancesAnEmployee() {
        vm.saveEmployee(null, mapOf("name" to "Meena", "joined_on" to "2025-01-02", "pay_type" to "DAILY", "daily_wage" to "600")) {}
        // Two employees means Meena was added beside the seeded Ravi.
        settle({ state.employees }) { it.size == 2 }
        vm.saveEmployee("E1", mapOf("designation" to "Cook")) {}
        settle({ state.employees.first { it.id == "E1" }.designation }) { it == "Cook" }
        // No account chosen: the advance goes out as cash.
        vm.giveAdvance("E1", "500", null, "festival") {}
        settle({ state.info }) { it == "Advance recorded." }
        assertEquals("CASH", last("hr/advances/")["payment_mode"].asString)
    }

    @Test fun opensAndSignsAReceipt() {
        vm.openReceipt("salary", "R1")
        val r = settle({ state.receipt }) { it != null }!!
        vm.signReceipt(r, "iVBOR", "Ravi")
        settle({ state.info }) { it?.startsWith("Signed.") == true }
        // Only the base64 text is passed in; the stored signature carries a PNG data URL prefix
        // before it.
        assertEquals("data:image/png;base64,iVBOR", (stored("hr/receipts/salary/")[0] as JsonObject)["signature"].asString)
        vm.closeReceipt()
        assertNull(state.receipt)
    }

    @Test fun changesHrSettings() {
        vm.updateSettings(mapOf("require_qr_check_in" to true))
        assertTrue(settle({ state.settings }) { it != null }!!.requireQr)
        // Checks both the parsed settings in state and the raw value the backend stored.
        assertEquals(true, (backend["hr/settings/"] as JsonObject)["require_qr_check_in"].asBoolean)
    }

    @Test fun aRefusedCallShowsTheServersWordsAndKeepsTheMark() {
        vm.setDate("2025-01-10")
        settle({ state.attendance }) { it.isNotEmpty() }
        // An employee the server doesn't know: the edit is refused with its detail.
        vm.saveEmployee("E9", mapOf("name" to "Nobody")) {}
        // settle returns the first non-null error, which is the server's detail for the unknown
        // employee.
        assertEquals("Not found.", settle({ state.error }) { it != null })
        // Clearing a mark keeps what the day counts as until the server answers.
        vm.mark("E1", null)
        assertEquals("WEEK_OFF", state.attendance.single().countsAs)
    }
}
