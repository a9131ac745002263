/*
 * Loads the cash-flow, GSTR-9 and TDS reports through ComplianceViewModel, and sales by salesman
 * through its own view model, against a seeded Backend. Each load is awaited with settle on the
 * field it fills, and one value from the seed is checked.
 */
package com.galdavio.pos.ui.reports

import android.app.Application
import com.galdavio.pos.ui.books.settle
import com.galdavio.pos.ui.books.signedIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The More reports and sales by salesman, through their view models against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReportsJobsTest {
    private val backend = signedIn(
        """{
        "accounting/reports/cash-flow/": {"opening_cash_and_bank": "1000.00", "closing_cash_and_bank": "4200.00",
          "operating": [{"group": "Sales", "label": "Cash from customers", "amount": "3200.00"}]},
        "sales/invoices/gstr9/": {"table_4": {"4A_b2c": {"taxable_value": 100000, "cgst": 2500, "sgst": 2500}}},
        "purchases/invoices/tds-194q/": {"rows": [{"supplier": "Big Mills", "tds": "120.00"}], "total": "120.00"},
        "sales/invoices/by_salesman/": {"rows": [{"name": "Kiran", "bills": 4, "sales": "8000.00", "commission": "160.00"}],
          "total_commission": "160.00"}
        }""",
    )

    @After fun close() = backend.close()

    @Test fun cashFlowGstr9AndTdsAreRead() {
        val vm = ComplianceViewModel()
        vm.loadFlow()
        assertEquals("Cash from customers", settle({ vm.flow }) { it != null }!!.operating.single().label)
        vm.loadGstr9()
        // GSTR-9 is kept as a raw JsonObject, so the test walks its keys.
        assertEquals(100000.0, settle({ vm.gstr9 }) { it != null }!!["table_4"].asJsonObject["4A_b2c"].asJsonObject["taxable_value"].asDouble, 0.0)
        vm.loadTds()
        assertEquals("Big Mills", settle({ vm.tds }) { it != null }!!.rows.single().supplier)
    }

    @Test fun salesmanSalesAreReadForTheMonthSoFar() {
        val vm = SalesBySalesmanViewModel()
        // from starts on the first of to's month: take(8) keeps the year, month and both dashes,
        // then "01" is added.
        assertEquals(vm.to.take(8) + "01", vm.from)
        vm.load()
        assertEquals("Kiran", settle({ vm.result }) { it != null }!!.rows!!.single().name)
    }
}
