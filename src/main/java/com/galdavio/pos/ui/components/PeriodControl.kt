package com.galdavio.pos.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galdavio.pos.ui.accounts.AccountDates
import java.time.LocalDate

/** Last financial year, as a (from, to) range: the financial year preceding the current one. */
fun lastFinancialYearRange(): Pair<String, String> {
    // Throws unless the financial year start is an ISO yyyy-MM-dd string.
    val thisStart = LocalDate.parse(AccountDates.financialYearStart())
    val lastStart = thisStart.minusYears(1)
    // Last year ends the day before this one starts: a start of 2024-07-01 gives 2023-07-01 to
    // 2024-06-30.
    return lastStart.toString() to thisStart.minusDays(1).toString()
}

/**
 * A single period control: a [SelectField] whose options are the [PeriodPreset]s (fixed
 * This month, Last month, This/Last financial year, Custom), followed by two date fields
 * (From/To) only when Custom is picked. Picking a fixed preset reports its built-in range;
 * editing a date keeps From no later than To.
 */
@Composable
fun PeriodControl(
    preset: PeriodPreset,
    from: String,
    to: String,
    onChange: (PeriodPreset, String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Choosing Custom keeps the current From/To, so the date fields open on the range already
        // shown.
        SelectField(
            label = "Period",
            options = PeriodPreset.entries.map { SelectOption(it, it.label) },
            selected = preset,
            onSelected = { p ->
                val range = p.range()
                if (range != null) onChange(p, range.first, range.second) else onChange(p, from, to)
            },
            modifier = Modifier.fillMaxWidth(),
        )
        if (preset == PeriodPreset.CUSTOM) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // String comparison orders dates correctly only for ISO yyyy-MM-dd. A From later
                // than To drags To along; a To earlier than From drags From back.
                DateField("From", from, { d -> onChange(PeriodPreset.CUSTOM, d, if (to < d) d else to) }, Modifier.weight(1f))
                DateField("To", to, { d -> onChange(PeriodPreset.CUSTOM, if (from > d) d else from, d) }, Modifier.weight(1f))
            }
        }
    }
}
