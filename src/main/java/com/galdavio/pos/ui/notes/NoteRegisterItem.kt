/*
 * Renders the filter header of a note register inside a lazy list item: a date range, a search box
 * and a kind selector, then an error line and a totals summary. All inputs are MutableState
 * holders owned by the caller. Each field writes its edit straight back into its holder, so the
 * caller's list reacts to the new filters. This composable only reads error, data and rows.
 */
package com.galdavio.pos.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.NoteListDto
import com.galdavio.pos.data.remote.NoteRowDto
import com.galdavio.pos.ui.components.DateField
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.components.isWideScreen
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

@Composable
fun LazyItemScope.NoteRegisterItem(
    start: androidx.compose.runtime.MutableState<String>,
    end: androidx.compose.runtime.MutableState<String>,
    query: androidx.compose.runtime.MutableState<String>,
    kind: androidx.compose.runtime.MutableState<String?>,
    error: androidx.compose.runtime.MutableState<String?>,
    data: androidx.compose.runtime.MutableState<NoteListDto?>,
    rows: List<NoteRowDto>,
) {
    Column(
        Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each date field has weight 1f, so From and To split the row width in half.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DateField("From", start.value, { start.value = it }, Modifier.weight(1f))
            DateField("To", end.value, { end.value = it }, Modifier.weight(1f))
        }
        // On wide screens the search box (weight 2f) and the selector (1f) share one row, so
        // search gets two thirds of the width. Otherwise they stack, with the selector at full
        // width.
        if (isWideScreen()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextLine(query.value, { query.value = it }, "Search number, name or bill", Modifier.weight(2f))
                SelectField("Show", KIND_FILTERS, kind.value, { kind.value = it }, Modifier.weight(1f))
            }
        } else {
            TextLine(query.value, { query.value = it }, "Search number, name or bill")
            SelectField("Show", KIND_FILTERS, kind.value, { kind.value = it }, Modifier.fillMaxWidth())
        }
        ErrorLine(error.value)
        // The summary shows only when data has loaded and carries totals. A null count falls back
        // to rows.size, so 12 rows with no count shows "12 notes".
        data.value?.totals?.let { t ->
            Text(
                "${t.count ?: rows.size} notes · before tax ${t.taxable.inr()} · tax ${t.tax.inr()} · total ${t.total.inr()}",
                color = GaldavioColors.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
