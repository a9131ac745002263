package com.galdavio.pos.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption

/**
 * Each pair is a stored key and its on-screen label, kept in this list order.
 */
private val PERMISSIONS = listOf(
    "returns"          to "Take returns and refund",
    "credit_sales"     to "Sell on credit",
    "collect_payments" to "Record money received",
    "purchases"        to "Enter supplier bills",
    "transfers"        to "Send / receive stock between branches",
    "edit_items"       to "Add items and change prices",
    "see_cost"         to "See cost prices and margins",
    "reports"          to "See sales and GST reports",
)

/**
 * Keys are the stored role codes and values the shown names; mapOf keeps this insertion order when
 * iterated.
 */
private val ROLE_NAMES = mapOf(
    "OWNER" to "Owner", "MANAGER" to "Manager", "CASHIER" to "Cashier", "ACCOUNTANT" to "Accountant",
)

/** A pick-one row — a select field that reports only a changed choice. */
@Composable
private fun ChoiceRow(
    options: List<Pair<String, String>>,
    selected: String,
    enabled: Boolean,
    onPick: (String) -> Unit,
) {
    // Each pair's first item is the value matched against selected, and the second is the shown
    // text.
    SelectField(
        label    = "",
        options  = options.map { SelectOption(it.first, it.second) },
        selected = selected,
        onSelect = { if (it != selected) onPick(it) },
        modifier = Modifier.fillMaxWidth(),
        enabled  = enabled,
    )
}
