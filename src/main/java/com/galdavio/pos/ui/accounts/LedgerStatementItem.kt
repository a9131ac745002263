/*
 * Draws the top of one ledger statement inside a lazy list: a back header, Print and CSV buttons,
 * an opening-balance trigger, then period, search, voucher-type and by-month filters. The filter
 * values live in MutableState holders owned by the caller. They are handed to the field
 * composables, and the Print and CSV handlers read them only when clicked, so each request uses
 * whatever filters are current then. Printing and closing go through AccountsViewModel, while the
 * CSV download is returned to the caller through onExport.
 */
package com.galdavio.pos.ui.accounts

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.LedgerStatementDto
import com.galdavio.pos.ui.components.PeriodPreset
import com.galdavio.pos.ui.components.drCr
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

// Header, print / CSV export actions and the filter controls shown above the
// ledger statement rows.

@Composable
internal fun LazyItemScope.LedgerStatementItem(
        st: LedgerStatementDto,
        centre: String?,
        viewModel: AccountsViewModel,
        context: Context,
        loading: Boolean,
        from: MutableState<String>, to: MutableState<String>,
        query: MutableState<String>, vtype: MutableState<String?>,
        byMonth: MutableState<Boolean>, preset: MutableState<PeriodPreset>,
        onExport: (path: String, filename: String) -> Unit,
        editOpening: MutableState<Boolean>,
        wide: Boolean,
    ) {
      // Nothing here keeps its own state; every toggle or field edit writes into a holder passed
      // in by the caller, which then recomposes this item.
      Column {
        // Header: ledger name + group + current closing balance.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, end = 12.dp, top = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Closing is left entirely to the view model; no filter state is reset here.
            IconButton(onClick = { viewModel.closeStatement() }) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Back")
            }
            Column(Modifier.weight(1f)) {
                Text(st.ledger.name, color = GaldavioColors.textPrimary, fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold)
                // A non-null groupPath is used in place of group. For example, a null groupPath,
                // group "Assets" and a non-null centre give "Assets · one cost centre · closing "
                // followed by drCr of the closing balance.
                Text(
                    (st.ledger.groupPath ?: st.ledger.group) +
                        (if (centre != null) " · one cost centre" else "") +
                        " · closing ${drCr(st.closing)}",
                    color = GaldavioColors.textSecondary, fontSize = 13.sp,
                )
            }
        }
        // Print + CSV export buttons and the opening-balance editor.
        Row(
            Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The print path is absolute under /app, unlike the relative CSV path below. The
            // search text is trimmed and passed through Uri.encode, so "  rent " adds "&q=rent"
            // and a blank search adds nothing. A null voucher type or centre drops its parameter.
            OutlinedButton(
                onClick = {
                    val id = st.ledger.id
                    val f = from.value
                    val t = to.value
                    val cc = centre?.let { "&cost_centre=$it" } ?: ""
                    val q = query.value.trim().let { if (it.isEmpty()) "" else "&q=" + Uri.encode(it) }
                    val vt = vtype.value?.let { "&voucher_type=$it" } ?: ""
                    viewModel.openPrintPage(context, "/app/statements/ledger/$id/print/?from=$f&to=$t$cc$q$vt")
                },
                shape = RoundedCornerShape(10.dp),
            ) { Text("Print") }
            // The query is built the same way as for Print, plus export=csv. For the filename,
            // each run of characters other than letters, digits, dot, underscore or hyphen becomes
            // one hyphen, and hyphens are then trimmed from the ends. So "Cash & Bank" gives
            // "ledger-Cash-Bank.csv", and a name such as "***" ends up empty and gives
            // "ledger-statement.csv".
            OutlinedButton(
                onClick = {
                    val id = st.ledger.id
                    val f = from.value
                    val t = to.value
                    val cc = centre?.let { "&cost_centre=$it" } ?: ""
                    val q = query.value.trim().let { if (it.isEmpty()) "" else "&q=" + Uri.encode(it) }
                    val vt = vtype.value?.let { "&voucher_type=$it" } ?: ""
                    // The statement endpoint returns CSV when asked with
                    // export=csv.
                    onExport(
                        "ledgers/$id/statement/?from=$f&to=$t&export=csv$cc$q$vt",
                        "ledger-${st.ledger.name.replace(Regex("[^A-Za-z0-9._-]+"), "-").trim('-').ifEmpty { "statement" }}.csv",
                    )
                },
                shape = RoundedCornerShape(10.dp),
            ) { Text("CSV") }
            // This only raises the editOpening flag. No editor is drawn in this composable, so
            // whatever reads that state has to show the editor and clear the flag.
            TextButton(onClick = { editOpening.value = true }) { Text("Opening…") }
        }
        // Period and filters: side by side when wide, stacked otherwise.
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (wide) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // With weights 1.2 and 1.4, the period takes about 46% of the row width after
                    // spacing and the filter column about 54%.
                    Box(Modifier.weight(1.2f)) { PeriodField(preset, from, to) }
                    Column(Modifier.weight(1.4f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Box(Modifier.fillMaxWidth()) { SearchField(query) }
                        Box(Modifier.fillMaxWidth()) { TypeField(vtype) }
                    }
                }
            } else {
                // In the narrow layout, each control gets the full width in a single column.
                Box(Modifier.fillMaxWidth()) { PeriodField(preset, from, to) }
                Box(Modifier.fillMaxWidth()) { SearchField(query) }
                Box(Modifier.fillMaxWidth()) { TypeField(vtype) }
            }
            // "By month" toggle; the whole row is clickable.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().clickable { byMonth.value = !byMonth.value },
            ) {
                // The switch and the clickable row both write the same byMonth holder, so they
                // cannot drift apart.
                Switch(checked = byMonth.value, onCheckedChange = { byMonth.value = it })
                Spacer(Modifier.width(10.dp))
                Text("By month", color = GaldavioColors.textPrimary, fontSize = 14.sp)
            }
        }
        HorizontalDivider(color = GaldavioColors.border)

        // The progress bar only appears below the divider. The controls above are not disabled
        // while loading.
        if (loading) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = GaldavioColors.primaryBlue)
        }
      }
    }
