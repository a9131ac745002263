/*
 * Renders the GST-registration form without holding any state of its own. The caller owns every
 * value and must pass back the changed values from the callbacks for the fields to update. The
 * registration type decides what is shown: the explanatory note, the composition category select
 * and the GSTIN field. gstRegistrationProblem runs the same Gstin.problem check without any UI,
 * for use before a save. Unlike the field's inline error, it checks a GSTIN of any length.
 */
package com.galdavio.pos.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.Gstin

/**
 * The GST-registration block: the registration-mode select, the composition category
 * (when on the scheme), and the GSTIN (unless the business is not registered).
 */
@Composable
fun GstRegistrationFields(
    registrationType: String,
    onRegistrationChange: (String) -> Unit,
    category: String,
    onCategoryChange: (String) -> Unit,
    gstin: String,
    onGstinChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Picking the mode already selected does not call onRegistrationChange.
        SelectField(
            label = "GST registration",
            options = listOf(
                SelectOption("REGULAR", "Regular GST"),
                SelectOption("COMPOSITION", "Composition scheme"),
                SelectOption("UNREGISTERED", "Not registered"),
            ),
            value = registrationType,
            onSelect = { if (it != registrationType) onRegistrationChange(it) },
            modifier = Modifier.fillMaxWidth(),
        )
        // Any registration type other than COMPOSITION or UNREGISTERED gets the regular-GST note,
        // and that includes unrecognised strings.
        val note = when (registrationType) {
            "COMPOSITION" -> "Bills of supply only — no GST is charged to customers and there " +
                "is no input credit. You pay a small tax on turnover every quarter (CMP-08). " +
                "You can't sell to other states."
            "UNREGISTERED" -> "Plain bills (cash memos) with no GST and no GST returns."
            else -> "Tax invoices with GST, input credit on purchases, and monthly GSTR-1 and GSTR-3B."
        }
        Text(note, color = GaldavioColors.textTertiary, fontSize = 12.sp)

        if (registrationType == "COMPOSITION") {
            // Shown only on the composition scheme. Leaving the scheme does not reset
            // category.
            SelectField(
                label = "You are a",
                options = listOf(
                    SelectOption("TRADER", "Trader", "1% of turnover"),
                    SelectOption("MANUFACTURER", "Manufacturer", "1% of turnover"),
                    SelectOption("RESTAURANT", "Restaurant", "5% of turnover"),
                    SelectOption("SERVICES", "Services", "6% of turnover"),
                ),
                value = category,
                onSelect = { onCategoryChange(it) },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // Only UNREGISTERED hides the field, and hiding it leaves gstin unchanged; REGULAR,
        // COMPOSITION and any other value show it.
        if (registrationType != "UNREGISTERED") {
            // The error is shown only once 15 characters are present, so a GSTIN still being typed
            // is not flagged. For example, 14 characters give a null problem, no error state and
            // the hint text instead.
            val problem = gstin.takeIf { it.length >= 15 }?.let { Gstin.problem(it) }
            // Before reaching onGstinChange, input is uppercased, stripped of anything that is not
            // a letter or digit, and cut to 15 characters. For example, "27 abcde1234f1z5" becomes
            // "27ABCDE1234F1Z5".
            OutlinedTextField(
                value = gstin,
                onValueChange = { onGstinChange(it.uppercase().filter { c -> c.isLetterOrDigit() }.take(15)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("GSTIN") },
                supportingText = {
                    Text(problem ?: "The state code comes from the first two digits.")
                },
                isError = problem != null,
                singleLine = true,
            )
        }
    }
}

/** The first problem, if any, to block a save on. An unregistered business blocks nothing. */
fun gstRegistrationProblem(registrationType: String, gstin: String): String? =
    if (registrationType == "UNREGISTERED") null else Gstin.problem(gstin)
