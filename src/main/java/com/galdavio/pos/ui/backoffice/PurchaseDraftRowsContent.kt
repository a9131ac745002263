/*
 * Renders the purchase drafts from the back-office UI state as a stacked list of tappable rows.
 * Each row shows the supplier, a one-line summary and the grand total. Tapping the row passes the
 * whole draft to onOpen. The trash icon only writes the draft's id into the shared confirmDelete
 * state, so nothing is removed here.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.PurchaseInvoiceResponse
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

@Composable
internal fun PurchaseDraftRowsContent(
    uiState: BackOfficeUiState,
    onOpen: (PurchaseInvoiceResponse) -> Unit,
    confirmDelete: MutableState<String?>
) {
    Column {
        // withIndex exists only to tell the first row apart; an empty list renders an empty
        // Column.
        for ((index, draft) in uiState.purchaseDraftsList.withIndex()) {
            // Dividers go before every row except the first, so three drafts produce two dividers.
            if (index > 0) {
                HorizontalDivider(color = GaldavioColors.borderSubtle)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = { onOpen(draft) })
                    .padding(
                        start = 16.dp,
                        top = 12.dp,
                        end = 4.dp,
                        bottom = 12.dp
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f gives this column whatever width is left after the total and icon, so
                // long supplier names ellipsize instead of pushing the total off screen.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = (draft.vendorName ?: "No supplier yet"),
                        color = GaldavioColors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // A draft with a blank bill number and one item reads "No bill no. · 1 item ·
                    // date"; zero items reads "0 items".
                    val parts: List<String> = listOf(
                        draft.vendorInvoiceNumber.ifBlank { "No bill no." },
                        "${draft.items.size} ${if (draft.items.size == 1) "item" else "items"}",
                        AccountDates.short(draft.invoiceDate)
                    )
                    Text(
                        text = parts.joinToString(separator = " · "),
                        color = GaldavioColors.textSecondary,
                        fontSize = 12.sp
                    )
                }
                // Unweighted, so the total keeps its full width and only the left column shrinks.
                Text(
                    text = formatIndianCurrencyDecimal(draft.grandTotal),
                    color = GaldavioColors.textPrimary,
                    fontSize = 15.sp
                )
                // Marks this draft for deletion; the confirmation dialog reads it
                IconButton(
                    onClick = { confirmDelete.value = draft.id },
                    content = { Icon(Icons.Default.Delete, contentDescription = null) }
                )
            }
        }
    }
}
