/*
 * Renders the statement tab's header as a lazy-list item. A column holds the period selector, a
 * print button, and a progress bar that shows while state.statementLoading is true. A shaded row
 * below it shows the opening balance. Period changes go to viewModel.setStatementPeriod, and
 * printing calls viewModel.openPrintPage with the passed context. The opening amount is formatted
 * by the caller-supplied dr lambda.
 */
package com.galdavio.pos.ui.khata

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.ui.components.PeriodControl
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/** Period control + print button, loading indicator, and the opening balance row. */
@Composable
internal fun LazyItemScope.StatementTabHeaderItem(
    state: KhataUiState, viewModel: KhataViewModel, context: Context,
    dr: @Composable (Double) -> String, page: PartyPage,
) {
    Column(
        Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The method reference is wrapped in remember keyed on viewModel, so the same callback
        // instance is passed across recompositions until the view model changes.
        PeriodControl(
            state.stPreset, state.stFrom, state.stTo,
            remember(viewModel) { viewModel::setStatementPeriod },
        )
        OutlinedButton(
            onClick = { viewModel.openPrintPage(context) },
            shape = RoundedCornerShape(10.dp),
        ) { Text("Print statement") }
        // No progress value is given, so the bar is indeterminate and only signals that loading is
        // in progress.
        if (state.statementLoading) {
            LinearProgressIndicator(
                Modifier.fillMaxWidth(), color = GaldavioColors.primaryBlue,
            )
        }
    }
    Row(
        Modifier.fillMaxWidth()
            .background(GaldavioColors.surfaceVariant)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives the label all remaining width, which pushes the amount to the row's
        // trailing edge.
        Text(
            text = "Opening balance",
            modifier = Modifier.weight(1f),
            color = GaldavioColors.textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        // The sign and side wording of the amount depend entirely on the dr formatter passed in.
        Text(
            text = dr(page.opening),
            color = GaldavioColors.textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
