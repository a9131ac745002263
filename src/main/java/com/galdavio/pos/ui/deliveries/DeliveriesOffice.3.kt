/*
 * Lets the user tick delivery bills for a branch and date range, in the order a vehicle will reach
 * them. The date range and search text are local state. The candidate list lives in the view model
 * and is reloaded whenever the branch or a date changes, then filtered here on every
 * recomposition. The ordered selection is never stored here: each change goes out through
 * onPicked, and the caller must pass the new list back as picked.
 */
package com.galdavio.pos.ui.deliveries

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.DateField
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

@Composable
fun BillPicker(
    vm: DeliveriesViewModel,
    branch: String,
    picked: List<String>,
    onPicked: (List<String>) -> Unit,
    modifier: Modifier = Modifier,
    exclude: Set<String> = emptySet(),
) {
    // Both dates start at today, so the first load covers a single day.
    var from by remember { mutableStateOf(AccountDates.today()) }
    var to by remember { mutableStateOf(AccountDates.today()) }
    var query by remember { mutableStateOf("") }

    // The effect restarts whenever branch, from or to changes. With a blank branch no load is
    // started, so whatever candidates the view model already holds stay listed.
    LaunchedEffect(branch, from, to) {
        if (branch.isNotBlank()) vm.loadCandidates(branch, from, to)
    }
    val rows =
        vm.candidates.filter {
            // Matching is case-insensitive against party, area and number joined by spaces: party
            // "Acme", area "North", number "45" gives "Acme North 45", which the query "north 4"
            // matches.
            it.invoiceId !in exclude &&
            (query.isBlank() || "${it.party} ${it.area} ${it.number}".contains(query, ignoreCase = true))
        }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DateField("Bills from", from, { from = it }, Modifier.weight(1f))
            DateField("to", to, { to = it }, Modifier.weight(1f))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextLine(query, { query = it }, "Find a customer, area or bill", modifier = Modifier.weight(1f))
            // Appends every listed bill that is not ticked yet, keeping the existing order.
            TextButton(onClick = { onPicked(picked + rows.map { it.invoiceId }.filter { it !in picked }) }) {
                Text("Tick all")
            }
        }
        Text(
            "${picked.size} ticked · tick in the order the vehicle reaches them",
            color = GaldavioColors.textTertiary,
            fontSize = 12.sp,
        )
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Keys come from invoiceId, so ids must be unique within rows or the list cannot build
            // its items.
            items(rows, key = { it.invoiceId }) { row ->
                val index = picked.indexOf(row.invoiceId)
                Row(
                    Modifier.fillMaxWidth().clickable {
                        onPicked(
                            if (index >= 0) {
                                // Unticking removes only that position, and later stops move up
                                // one: with [A, B, C], tapping B gives [A, C] and C now shows 2.
                                picked.filterIndexed { i, _ -> i != index }
                            } else {
                                // A new tick always goes to the end, so it becomes the last stop.
                                picked + row.invoiceId
                            },
                        )
                    }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        if (index >= 0) "${index + 1}" else "",
                        color = GaldavioColors.brandPrimaryDark,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.width(28.dp),
                    )
                    Column(Modifier.weight(1f)) {
                        Text(row.party, color = GaldavioColors.textPrimary)
                        Text(
                            "${row.area.ifBlank { "—" }} · #${row.suffix.ifBlank { row.number }}",
                            color = GaldavioColors.textTertiary,
                            fontSize = 12.sp,
                        )
                    }
                    Text(row.total.money, color = GaldavioColors.textBody, textAlign = TextAlign.End)
                }
            }
            // This appears whenever the filtered list is empty, whether there were no candidates,
            // all were excluded or none matched the query.
            if (rows.isEmpty()) item {
                Text(
                    "No bills in this range.",
                    color = GaldavioColors.textTertiary,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            }
        }
    }
}
