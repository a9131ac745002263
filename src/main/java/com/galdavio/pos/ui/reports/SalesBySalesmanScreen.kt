package com.galdavio.pos.ui.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.ui.components.DateField
import com.galdavio.pos.ui.components.EmptyHint
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.Figure
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/** A money string from the server as a number; missing or unreadable is 0. */
private fun num(v: String?): Double = v?.toDoubleOrNull() ?: 0.0

/** Bills, sales and commission of each salesman over a period (month to date at first). */
@Composable
fun SalesBySalesmanScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: SalesBySalesmanViewModel = viewModel(),
) {
    LaunchedEffect(Unit) { viewModel.load() }
    val result = viewModel.result

    Column(modifier.fillMaxSize().background(GaldavioColors.background)) {
        ScreenHeader("Sales by salesman", onBack, viewModel.loading)
        LazyColumn(
            Modifier.fillMaxSize().pageInsets(),
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                // A date reloads the report once it is whole ("YYYY-MM-DD").
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    DateField("From", viewModel.from, { viewModel.from = it; if (it.length == 10) viewModel.load() }, Modifier.weight(1f))
                    DateField("To", viewModel.to, { viewModel.to = it; if (it.length == 10) viewModel.load() }, Modifier.weight(1f))
                }
            }
            item { ErrorLine(viewModel.error) }
            if (result != null) {
                item {
                    Panel {
                        Figure("Sales", inr(num(result.totalSales)))
                        Figure("Commission", inr(num(result.totalCommission)), bold = true)
                    }
                }
                val rows = result.rows.orEmpty()
                if (rows.isEmpty()) {
                    item { EmptyHint("No sales by a salesman", "Bills with a salesman on them in this period show here.") }
                }
                items(rows) { r ->
                    Panel {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(r.name.orEmpty().ifBlank { "Salesman" }, color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                Text(
                                    "${r.bills ?: 0} bills · commission ${r.commissionPercent ?: "0"}%",
                                    color = GaldavioColors.textSecondary, fontSize = 12.sp,
                                )
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                Text(inr(num(r.sales)), color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                Text("earns ${inr(num(r.commission))}", color = GaldavioColors.textSecondary, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
