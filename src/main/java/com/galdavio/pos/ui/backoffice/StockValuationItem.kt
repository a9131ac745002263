/*
 * Renders the stock valuation header: the formatted total and valuation method once data exists,
 * then the as-of date and search fields, a negative-stock warning, any error, and a refresh bar.
 * The fields sit side by side when wide and stack full width otherwise. Every input is a
 * MutableState read through .value, so the row recomposes when callers change it.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.StockValuationDto
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

@Composable
internal fun LazyItemScope.StockValuationItem(
    wide: Boolean,
    data: MutableState<StockValuationDto?>,
    asOf: MutableState<String>,
    find: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    Column(
        modifier =
        Modifier
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Reading the state once into a local lets the null check smart-cast for the fields below.
        val d = data.value
        if (d != null) {
            // A null total shows as zero rather than hiding the figure.
            Text(
                formatIndianCurrencyDecimal(d.total ?: 0.0),
                color = GaldavioColors.textPrimary,
                fontSize = 26.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Any method other than exactly "FIFO", including null, is described as last purchase
            // cost.
            Text(
                if (d.method ==
                    "FIFO"
                ) {
                    "Valued first in, first out"
                } else {
                    "Valued at last purchase cost"
                },
                color = GaldavioColors.textSecondary,
                fontSize = 12.sp,
            )
        }
        if (wide) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The weights split the row 1 to 1.4, so the date field gets about 42% of the
                // width.
                StockValuationDateField(asOf)(Modifier.weight(1f))
                StockValuationSearchField(find)(Modifier.weight(1.4f))
            }
        } else {
            StockValuationDateField(asOf)(Modifier.fillMaxWidth())
            StockValuationSearchField(find)(Modifier.fillMaxWidth())
        }
        // A missing valuation or a null count counts as zero, so no warning shows; for example, 1
        // gets singular wording and 3 gives "3 items show…".
        val neg = data.value?.negativeItems ?: 0
        if (neg > 0) {
            Text(
                if (neg == 1) {
                    "1 item shows less than zero in stock — count it."
                } else {
                    "$neg items show less than zero in stock — count them."
                },
                color = GaldavioColors.dangerRed,
                fontSize = 13.sp,
            )
        }
        ErrorLine(error.value)
        // The bar shows only while refreshing over existing data; a first load with no data shows
        // no bar here.
        if (loading.value && data.value != null) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = GaldavioColors.primaryBlue,
            )
        }
    }
}
