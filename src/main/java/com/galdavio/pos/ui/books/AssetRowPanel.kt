/*
 * Draws one fixed asset's panel inside a parent column. The first part is a header row: the
 * asset's text on the left with the remaining width, and a status pill for any asset that is not
 * active. Below it come the year's money figures. Active assets also get a button that stores this
 * row in the caller's `selling` state. That button is disabled while `vm.busy` is true.
 */
package com.galdavio.pos.ui.books

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.AssetRowDto
import com.galdavio.pos.ui.components.Figure
import com.galdavio.pos.ui.components.StatusPill
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

import java.math.BigDecimal

/** The content of one fixed asset's panel: details, year figures and the sell action. */
@Composable
internal fun ColumnScope.AssetRowPanel(
    row: AssetRowDto,
    vm: FixedAssetsViewModel,
    selling: MutableState<AssetRowDto?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                row.name,
                color = GaldavioColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Blank parts are dropped, so an empty category gives just "bought … · cost …" with no
            // leading separator.
            Text(
                listOf(
                    row.category,
                    "bought ${showDate(row.purchaseDate)}",
                    "cost ${formatIndianCurrencyDecimal(row.cost)}",
                ).filter(String::isNotBlank).joinToString(" · "),
                color = GaldavioColors.textSecondary,
                fontSize = 12.sp,
            )
            // Any method other than "WDV" reads as straight line. The rate passes through its
            // string form, so 15.0 prints as "15", and toPlainString stops "1.5E+1" appearing.
            Text(
                "${if (row.method == "WDV") "Written-down value" else "Straight line"} " +
                    "${BigDecimal(row.rate.toString()).stripTrailingZeros().toPlainString()}% a year",
                color = GaldavioColors.textSecondary,
                fontSize = 12.sp,
            )
        }
        // Any status other than "SOLD" gets the "Scrapped" label here.
        if (row.status != "ACTIVE") {
            StatusPill(
                if (row.status == "SOLD") "Sold" else "Scrapped",
                GaldavioColors.textSecondary,
            )
        }
    }
    // Only one starting figure shows: positive additions take the place of the opening value.
    if (row.additions > 0.0) {
        Figure("Added this year", formatIndianCurrencyDecimal(row.additions))
    } else {
        Figure("At start of year", formatIndianCurrencyDecimal(row.opening))
    }
    Figure("Depreciation", formatIndianCurrencyDecimal(row.depreciation))
    // This amber line appears only when some depreciation is still unposted.
    if (row.toPost > 0.0) {
        Figure(
            "Still to post",
            formatIndianCurrencyDecimal(row.toPost),
            color = GaldavioColors.warningAmber,
        )
    }
    Figure("At end of year", formatIndianCurrencyDecimal(row.closing), bold = true)
    if (row.status == "ACTIVE") {
        // The click only records the row.
        TextButton(onClick = { selling.value = row }, enabled = !vm.busy) {
            Text("Sell / scrap")
        }
    }
}
