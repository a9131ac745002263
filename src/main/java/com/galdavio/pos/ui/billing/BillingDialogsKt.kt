/*
 * Shows a dialog for choosing the stock batch of one cart line, loading the batch list from the
 * view model once for each product id and keeping it in remembered state. The content is in one of
 * three states: a failure note, a spinner while loading, or the selectable list. Choosing any row
 * first calls setItemBatch on the view model and then onDismiss, so the dialog closes after each
 * pick.
 */
package com.galdavio.pos.ui.billing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.local.entities.CartItemEntity
import com.galdavio.pos.data.remote.BatchDto
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.formatQuantity
import com.galdavio.pos.ui.components.showExpiry
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import java.util.Locale

/**
 * Pick the batch a line sells from.
 *
 * "Earliest expiry (automatic)" clears the line's batch; otherwise the chosen batch is set on the
 * line. Expired batches are listed but disabled. Fetches the batch list; on failure it notes that
 * the earliest-expiring batch is used.
 */
@Composable
fun BatchPickDialog(line: CartItemEntity, viewModel: BillingViewModel, onDismiss: () -> Unit) {
    // Null means the list is still loading, which is different from an empty list; an empty list
    // shows the "no batches" note instead of the spinner.
    var batches by remember { mutableStateOf<List<BatchDto>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // The key is productId, so the fetch runs again only when the product changes. A line with no
    // productId goes straight to the failure state and never calls the view model.
    LaunchedEffect(line.productId) {
        val pid = line.productId
        val list = if (pid != null) viewModel.batchesFor(pid) else null
        // A null result from batchesFor counts as a failure. Nothing resets failed, so once it is
        // set the dialog keeps showing the message.
        if (list == null) failed = true else batches = list
    }

    GaldavioDialog(
        title = "Batch",
        onDismiss = onDismiss,
        subtitle = line.productName,
        minWidth = 460.dp,
    ) {
        if (failed) {
            Text(
                "Can't reach the server — the earliest-expiring batch will be used.",
                color = GaldavioColors.textSecondary,
            )
        } else if (batches == null) {
            CircularProgressIndicator()
        } else {
            // This cannot be null because the branch above handles null, but a delegated state
            // property can't be smart-cast, hence the assertion.
            val list = batches!!
            Column {
                // Automatic = earliest-expiry allocation (the default).
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Passing null clears the line's batch, which selects automatic
                            // allocation.
                            viewModel.setItemBatch(line, null)
                            onDismiss()
                        }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // onClick is null so that taps are handled by the Row's clickable, which
                    // covers the whole row.
                    RadioButton(selected = line.batchId == null, onClick = null)
                    Spacer(Modifier.width(8.dp))
                    Text("Earliest expiry (automatic)", color = GaldavioColors.textPrimary, fontSize = 14.sp)
                }
                // A missing daysLeft defaults to 1, so such a batch is never treated as expired.
                // For example, daysLeft -1 is disabled, while 0 can still be selected.
                list.forEach { b ->
                    val expired = (b.daysLeft ?: 1) < 0
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !expired) {
                                // The clickable is disabled for expired rows, so this runs only
                                // for batches that are still valid.
                                viewModel.setItemBatch(line, b)
                                onDismiss()
                            }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = line.batchId == b.id, onClick = null, enabled = !expired)
                        Spacer(Modifier.width(8.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                "Batch ${b.batchNumber}",
                                color = if (expired) GaldavioColors.textTertiary else GaldavioColors.textPrimary,
                                fontSize = 14.sp,
                            )
                            // Expired takes precedence, so an expired batch never shows its expiry
                            // date.
                            val status = when {
                                expired -> "Expired"
                                else -> b.expiryDate?.let { "Expires ${showExpiry(it)}" } ?: "No expiry"
                            }
                            // Locale.US keeps a dot as the decimal separator. For example, an mrp
                            // of 45.5 becomes " · MRP ₹45.50", and a missing mrp appends nothing.
                            val mrp = b.mrp?.let { " · MRP ₹" + String.format(Locale.US, "%.2f", it) } ?: ""
                            Text(
                                status + mrp,
                                color = if (expired) GaldavioColors.dangerRed else GaldavioColors.textSecondary,
                                fontSize = 12.sp,
                            )
                        }
                        Text(formatQuantity(b.quantity), color = GaldavioColors.textSecondary, fontSize = 14.sp)
                    }
                }
                // With an empty list, the automatic row above is still shown and can still be
                // chosen.
                if (list.isEmpty()) {
                    Text(
                        "This item has no batches.",
                        color = GaldavioColors.textSecondary,
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }
}
