/*
 * Renders the customer row of the checkout sheet as a status icon, a text column and a trailing
 * button. The caller owns all state: the row reads needsCustomer and selectedParty on each
 * recomposition and only reports taps through onOpenCustomerSelector. Text here is the project's
 * i18n composable imported from ui.i18n, not the Material one.
 */
package com.galdavio.pos.ui.billing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

/**
 * Customer Row Content — Composable for the customer display area
 * of the checkout sheet.
 *
 * - When a customer is required and none is picked, the icon turns
 *   amber and the row says "Credit needs a customer".
 * - When a customer IS selected, the row shows their name + current
 *   balance due.
 * - Otherwise shows a quiet "Walk-in customer" hint.
 *
 * All data is passed through params.
 */
@Composable
fun CustomerRowContent(
    needsCustomer: Boolean,
    selectedParty: PartyCacheEntity?,
    onOpenCustomerSelector: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Icon and tint depend on needsCustomer alone. If a party is selected while needsCustomer
        // is true, the party's name appears beside the amber PersonOff icon.
        val icon = if (needsCustomer) Icons.Filled.PersonOff else Icons.Filled.Person
        val tint = if (needsCustomer) GaldavioColors.warningAmber else GaldavioColors.textSecondary

        // With contentDescription set to null, accessibility services skip the icon, so the row's
        // state is carried only by the texts beside it.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = tint,
        )
        Spacer(modifier = Modifier.width(8.dp))

        // weight(1f) gives the text column whatever width is left after the 18dp icon, the 8dp
        // spacer and the button, which keeps the button at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            // A selected party takes precedence over needsCustomer, so the credit prompt shows
            // only when no party is picked.
            if (selectedParty != null) {
                Text(
                    text = selectedParty.name,
                    color = GaldavioColors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // currentBalance goes straight to formatIndianCurrencyDecimal, and the line shows
                // whatever that helper returns; no sign or zero case is handled here.
                Text(
                    text = "Balance due ${formatIndianCurrencyDecimal(selectedParty.currentBalance)}",
                    color = GaldavioColors.textSecondary,
                    fontSize = 12.sp,
                )
            } else if (needsCustomer) {
                Text(
                    text = "Credit needs a customer",
                    color = GaldavioColors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "Choose who this sale goes on credit to.",
                    color = GaldavioColors.warningAmber,
                    fontSize = 12.sp,
                )
            } else {
                // Reached only when no party is selected and needsCustomer is false.
                Text(
                    text = "Walk-in customer",
                    color = GaldavioColors.textSecondary,
                    fontSize = 13.sp,
                )
            }
        }

        // Opens the customer selector supplied by the parent.
        TextButton(onClick = onOpenCustomerSelector) {
            CustomerButtonLabel(selectedParty = selectedParty)
        }
    }
}

@Composable
private fun CustomerButtonLabel(selectedParty: PartyCacheEntity?) {
    // The label depends only on selectedParty, not on needsCustomer, so a credit sale with no
    // customer still reads "Add customer".
    Text(if (selectedParty != null) "Change" else "Add customer", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}
