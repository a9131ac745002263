/*
 * Shows the view model's book checks as a scrollable list, loading them when the view enters
 * composition and again when the button is pressed. The header reads vm.checks: null means no
 * result yet, and each check whose ok is exactly false counts as flagged. Each check becomes a
 * card with a pass or warning mark, its title and detail, and, for a flagged check, its amount if
 * that parses as a number. The retry button calls the same load and is disabled while vm.loading
 * is true.
 */
package com.galdavio.pos.ui.accounts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.data.remote.BooksCheckItemDto
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

/**
 * Books Check — plain-language health checks of the books. Each check is
 * listed with its title and detail; a flagged check also shows its amount.
 */
@Composable
fun BooksCheckView(vm: BooksCheckViewModel = viewModel()) {
    // Keyed on Unit, so load runs once when the view enters composition and not on each
    // recomposition; later loads come only from the button.
    LaunchedEffect(Unit) { vm.load() }
    // A null list draws no cards, but the header still tells the null case apart by checking
    // vm.checks directly.
    val checks = vm.checks ?: emptyList()
    // Only an explicit false counts, so ok values of true, null and false give one flagged check.
    val flagged = checks.count { it.ok == false }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            when {
                // Null is tested first so that a list not yet loaded does not read as everything
                // adding up.
                vm.checks == null -> "Checking the books…"
                flagged > 0 -> "$flagged to look at."
                else -> "Everything adds up."
            },
            color = GaldavioColors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The error line is shown alongside any checks already present rather than in their place.
        vm.error?.let {
            Text(it, color = GaldavioColors.dangerRed, fontSize = 13.sp)
        }

        checks.forEach { c ->
            val ok = c.ok != false   // a missing result counts as passing
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = GaldavioColors.surfaceVariant) {
                Row(
                    Modifier.padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        if (ok) "✓" else "⚠",
                        color = if (ok) GaldavioColors.successGreen else GaldavioColors.warningAmber,
                        fontSize = 18.sp,
                    )
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // A missing title or detail shows as an empty line.
                        Text(c.title ?: "", color = GaldavioColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        Text(c.detail ?: "", color = GaldavioColors.textSecondary, fontSize = 12.sp, lineHeight = 17.sp)
                    }
                    if (!ok) {
                        // A missing or non-numeric amount is skipped, so a flagged card may show
                        // no figure: "1250.5" is shown, "n/a" shows nothing.
                        c.amount?.toDoubleOrNull()?.let { amount ->
                            Text(
                                formatIndianCurrencyDecimal(amount),
                                color = GaldavioColors.warningAmber,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
        }

        // While loading is true the button cannot start another load.
        OutlinedButton(onClick = { vm.load() }, enabled = !vm.loading) { Text("Check again") }
    }
}
