/*
 * Lays out three tax rows inside the caller's column, separated by dividers: tax on sales, credit
 * for tax paid on purchases, and the net amount to pay in cash. The first two rows read their
 * figures from the response. The last row reads from the separately passed net liability.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import com.galdavio.pos.data.remote.Gstr3bLiability
import com.galdavio.pos.data.remote.Gstr3bResponse
import com.galdavio.pos.ui.theme.GaldavioColors

@Composable
fun ColumnScope.Gstr3bTaxBlocks(response: Gstr3bResponse, net: Gstr3bLiability) {
    TaxBlock("Tax on sales", "Table 3.1(a)",
        response.outwardSupplies.taxableValue, response.outwardSupplies.cgst,
        response.outwardSupplies.sgst, response.outwardSupplies.igst,
        response.outwardSupplies.totalTax, false)
    HorizontalDivider(color = GaldavioColors.border)
    TaxBlock("Tax paid on purchases (credit)", "Table 4(A)(5)",
        response.eligibleItc.purchaseTaxableValue, response.eligibleItc.cgst,
        response.eligibleItc.sgst, response.eligibleItc.igst,
        response.eligibleItc.totalItc, false)
    HorizontalDivider(color = GaldavioColors.border)
    // Unlike the two rows above, this row passes null for the table reference and the taxable
    // value, and true for the final flag.
    TaxBlock("To pay in cash", null, null,
        net.netCgstPayable, net.netSgstPayable, net.netIgstPayable,
        net.totalNetPayable, true)
}
