/*
 * Draws the header of the order form's extra-details section: a bold label with a one-line summary
 * of date, due date, reference and note presence while moreOpen is false, plus an expand or
 * collapse icon. The state holders come from the caller and are only read here, and this code
 * never sets moreOpen.
 */
package com.galdavio.pos.ui.orders

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

class OrderFormHeaderRow(
    val sales: Boolean,
    val moreOpen: MutableState<Boolean>,
    val orderDate: MutableState<String>,
    val due: MutableState<String>,
    val reference: MutableState<String>,
    val notes: MutableState<String>,
) {

    @Composable
    fun Content() {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "More details", color = GaldavioColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // Collapsed: show a one-line summary of the hidden details
                if (!moreOpen.value) {
                    val dateText = AccountDates.short(orderDate.value)
                    // A blank due date adds nothing; otherwise sales orders read "deliver" and
                    // purchase orders "expected" before the shortened date.
                    val dueText: CharSequence = due.value.takeIf { it.isNotBlank() }
                        ?.let { " · " + (if (sales) "deliver" else "expected") + " " + AccountDates.short(it) }
                        .orEmpty()
                    // Surrounding spaces are dropped, and an empty or all-space reference shows as
                    // "no reference".
                    val referenceText = reference.value.trim()
                            .ifBlank { "no reference" }
                    val noteText: CharSequence = if (notes.value.isNotBlank()) " · note" else ""
                    // For example, a blank due date, reference "  " and any non-blank note give
                    // "<short date> · no reference · note".
                    val summary = "${dateText}${dueText}" + " · ${referenceText}" + "$noteText"
                    Text(text = summary, color = GaldavioColors.textSecondary, fontSize = 12.sp)
                }
            }
            // ExpandLess shows when open and ExpandMore when collapsed; no content description is
            // given.
            Icon(imageVector = if (moreOpen.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null)
        }
    }
}
