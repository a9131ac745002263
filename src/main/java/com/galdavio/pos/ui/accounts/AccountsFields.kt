/*
 * Parts the Accounts views share: the entry types, the ledger filters and pickers, the message
 * banner, the statement's period, search and entry-type fields, and section titles.
 */
package com.galdavio.pos.ui.accounts

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.LedgerDto
import com.galdavio.pos.ui.components.PeriodControl
import com.galdavio.pos.ui.components.PeriodPreset
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/** The kinds of entry made by hand, with their labels. */
internal val VOUCHER_TYPES = listOf(
    "PAYMENT" to "Payment",
    "RECEIPT" to "Receipt",
    "JOURNAL" to "Journal",
    "CONTRA" to "Contra",
)

/** Ledger natures for the ledger filter; "" shows all. */
internal val NATURES = listOf(
    SelectOption("", "All kinds"),
    SelectOption("ASSET", "Assets"),
    SelectOption("LIABILITY", "Liabilities"),
    SelectOption("INCOME", "Income"),
    SelectOption("EXPENSE", "Expenses"),
)

/** Whether the ledger list shows the ledgers of customers and suppliers. */
internal val PARTY_FILTER = listOf(
    SelectOption("", "With customers and suppliers"),
    SelectOption("hide", "Without customers and suppliers"),
    SelectOption("only", "Only customers and suppliers"),
)

/** Ledger choices for pickers: name with its group. */
internal fun ledgerOptions(ledgers: List<LedgerDto>) =
    ledgers.filter { it.isActive }.map { SelectOption(it.id, it.name, it.group) }

/** A line of text with a button at its end, for messages above the tab's view. */
@Composable
internal fun Banner(text: String, color: Color, action: String = "Dismiss", onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), color = color, fontSize = 13.sp)
        TextButton(onClick = onClick) { Text(action) }
    }
}

/** The period, search and entry-type fields of a ledger statement. */
@Composable
internal fun PeriodField(preset: MutableState<PeriodPreset>, from: MutableState<String>, to: MutableState<String>) {
    PeriodControl(preset.value, from.value, to.value, { p, f, t -> preset.value = p; from.value = f; to.value = t })
}

@Composable
internal fun SearchField(query: MutableState<String>) {
    TextLine(query.value, { query.value = it }, "Search narration or number", Modifier.fillMaxWidth())
}

@Composable
internal fun TypeField(vtype: MutableState<String?>) {
    SelectField(
        "Entry type",
        listOf(SelectOption<String?>(null, "All entries")) + VOUCHER_TYPES.map { SelectOption<String?>(it.first, it.second) },
        vtype.value, { vtype.value = it }, Modifier.fillMaxWidth(),
    )
}

/** Section title inside a tab's list. */
@Composable
internal fun SectionTitle(text: String) {
    Text(text, color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}
