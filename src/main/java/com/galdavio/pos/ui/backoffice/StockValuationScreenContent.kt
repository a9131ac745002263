/*
 * Renders a full-screen stock valuation view: a header bar with a close button and title, then one
 * lazy list. The list holds a controls item, followed by an empty state, a no-results state, or
 * one tappable row per item. All screen state arrives as MutableState holders owned by the caller,
 * and this code writes only registerFor, when a row is tapped. The rows list is passed separately
 * from data, and rows are shown only once data is non-null.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.StockValuationDto
import com.galdavio.pos.data.remote.StockValuationRowDto
import com.galdavio.pos.ui.components.formatQuantity
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

@Composable
internal fun StockValuationScreenContent(
    wide: Boolean,
    rows: List<StockValuationRowDto>,
    onDismiss: () -> Unit,
    dataState: MutableState<StockValuationDto?>,
    asOfState: MutableState<String>,
    findState: MutableState<String>,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    registerForState: MutableState<StockValuationRowDto?>
) {
    val data = dataState
    val asOf = asOfState
    val find = findState
    val error = errorState
    val loading = loadingState
    val registerFor = registerForState

    // The safeDrawing insets padding keeps the header and list out from under system bars and
    // display cutouts.
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        Row(
            Modifier.fillMaxWidth().background(GaldavioColors.surface).padding(start = 4.dp, end = 12.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onDismiss is wired only to this close button.
            IconButton(onClick = onDismiss) { StockValuationCloseIcon() }
            Text("Stock valuation", color = GaldavioColors.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
        }
        HorizontalDivider(color = GaldavioColors.border)

        LazyColumn(Modifier.fillMaxSize()) {
            // The header and divider stay fixed while this list scrolls beneath them.
            stockValuationItems(wide, data, rows, asOf, find, error, loading, registerFor)
        }
    }
}

private fun LazyListScope.stockValuationItems(
    wide: Boolean,
    data: MutableState<StockValuationDto?>,
    rows: List<StockValuationRowDto>,
    asOf: MutableState<String>,
    find: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    registerFor: MutableState<StockValuationRowDto?>
) {
    // The controls item is added first in every case, so it stays visible in the empty and
    // no-results states too.
    item { StockValuationItem(wide, data, asOf, find, error, loading) }
    // A null data means nothing has loaded yet, so the loading and error states decide what the
    // placeholder shows and no rows are added.
    if (data.value == null) {
        item { StockValuationEmptyItem(loading, error) }
        return
    }
    // Data exists but the rows list is empty, and the placeholder gets the find text so it can
    // reflect the current search.
    if (rows.isEmpty()) {
        item { StockValuationNoResultsItem(loading, find) }
        return
    }
    // Keys must be unique within a LazyColumn, so each productId may appear only once in rows.
    items(rows.size, key = { rows[it].productId }) { index ->
        StockValuationRowItem(rows, index, registerFor)
    }
}

@Composable
private fun StockValuationCloseIcon() = Icon(Icons.Default.Close, contentDescription = "Close", tint = GaldavioColors.textPrimary)

/** One item's stock and value; tapping it opens the item's stock register. */
@Composable
private fun LazyItemScope.StockValuationRowItem(
    rows: List<StockValuationRowDto>,
    index: Int,
    registerFor: MutableState<StockValuationRowDto?>,
) {
    val r = rows[index]
    // Tapping anywhere on the row stores that row in registerFor, which is how the stock register
    // for the item is requested.
    Column(Modifier.fillMaxWidth().clickable { registerFor.value = r }) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(r.name ?: "", color = GaldavioColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // The subtitle is built as quantity, lowercased unit, optional "× unit cost" and
                // optional "· category". For example, a row with quantity 3, uom "KG", no unitCost
                // and category "Dairy" reads "3 kg · Dairy". A null quantity shows as zero, and a
                // null uom leaves a trailing space.
                Text(
                    "${formatQuantity(r.quantity ?: 0.0)} ${(r.uom ?: "").lowercase()}" +
                        (r.unitCost?.let { " × ${formatIndianCurrencyDecimal(it)}" } ?: "") +
                        (r.category?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
                    color = if (r.negative == true) GaldavioColors.dangerRed else GaldavioColors.textSecondary, fontSize = 12.sp,
                )
            }
            // A null value is shown as zero, not hidden.
            Text(formatIndianCurrencyDecimal(r.value ?: 0.0), color = GaldavioColors.textPrimary, fontSize = 14.sp)
        }
        HorizontalDivider(color = GaldavioColors.borderSubtle)
    }
}
