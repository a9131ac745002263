package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.GoodsReceiptCancelRequest
import com.galdavio.pos.data.remote.GoodsReceiptDto
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlinx.coroutines.launch
import java.math.BigDecimal

/** Formats a quantity without exponent; blank for null or zero. */
private fun plainNumber(v: Double?): String {
    if (v == null || v == 0.0) return ""
    // BigDecimal.valueOf goes through Double.toString, so 2.50 prints "2.5", 3.0 prints "3" and
    // 1.0E7 prints "10000000" instead of in exponent form.
    return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()
}

/** Status → chip color. */
private fun statusColor(status: String): Color = when (status) {
    "BILLED" -> GaldavioColors.successGreen
    "CANCELLED" -> GaldavioColors.dangerRed
    else -> GaldavioColors.warningAmber                 // OPEN, PARTIAL
}

/**
 * GOODS RECEIPTS — goods that arrived WITHOUT the supplier invoice.
 * By default only the receipts still waiting for their bill are listed.
 */
@Composable
fun GoodsReceiptsView() {
    val api = remember { ApiClient.service }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var waitingOnly by remember { mutableStateOf(true) }   // OPEN,PARTIAL only
    var list by remember { mutableStateOf<List<GoodsReceiptDto>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var cancelling by remember { mutableStateOf<GoodsReceiptDto?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    // A change to any key cancels the running fetch and starts a new one. reload is bumped only to
    // force a refetch with the same filter, and a change to GoodsReceiptFlow.changed also
    // refetches.
    LaunchedEffect(waitingOnly, reload, GoodsReceiptFlow.changed) {
        // A null list is the loading state. Both values are cleared so the spinner shows and an
        // earlier error doesn't hide the new result.
        list = null; error = null
        try {
            // The filter is the comma-joined pair of waiting statuses, or null when All is
            // selected.
            val res = api.goodsReceipts(if (waitingOnly) "OPEN,PARTIAL" else null)
            // A successful response with no body counts as an empty list, so the spinner can't
            // stay up forever.
            if (res.isSuccessful) list = res.body()?.results ?: emptyList()
            else error = problem(res)
        } catch (e: Exception) { error = "Can't reach the server." }
    }

    cancelling?.let { record ->
        CancelReceiptDialog(
            receipt = record,
            onDismiss = { cancelling = null },
            onConfirm = { reason ->
                scope.launch {
                    try {
                        val res = api.cancelGoodsReceipt(
                            record.id, GoodsReceiptCancelRequest(reason = reason)
                        )
                        // The dialog is closed only on success. On a server error or a failed call
                        // it stays open, with its reason, so it can be retried.
                        if (res.isSuccessful) {
                            AppToast.show(context, "Receipt CANCELLED")
                            cancelling = null
                            // The list is refetched so the cancelled receipt shows its new status
                            // or leaves the waiting filter.
                            reload++
                        } else AppToast.show(context, problem(res))
                    } catch (e: Exception) {
                        AppToast.show(context, "Offline — cancellation not applied.")
                    }
                }
            },
        )
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = waitingOnly,
                onClick = { waitingOnly = true },
                label = { Text("Waiting for invoice") },
            )
            FilterChip(
                selected = !waitingOnly,
                onClick = { waitingOnly = false },
                label = { Text("All") },
            )
            Spacer(modifier = Modifier.weight(1f))
            Button(
                onClick = { GoodsReceiptFlow.open = true },
                shape = RoundedCornerShape(10.dp),
            ) { Text("+ New receipt") }
        }

        // Local copies let the when below smart-cast these delegated state values.
        val rows = list
        val err = error
        // The order matters: an error wins over loading, and loading wins over empty, since a null
        // list is never treated as empty.
        when {
            err != null -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                ErrorLine(err)
                // Retry keeps the current filter and only restarts the fetch.
                TextButton(onClick = { reload++ }) { Text("Retry") }
            }
            rows == null -> Box(
                modifier = Modifier.fillMaxWidth().padding(32.dp),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = GaldavioColors.primaryBlue) }
            rows.isEmpty() -> Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 64.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(Icons.Default.LocalShipping, null, modifier = Modifier.size(40.dp), tint = GaldavioColors.textTertiary)
                Text("No goods receipts", color = GaldavioColors.textPrimary,
                    fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Text("When goods come before the supplier's bill, record them here. The bill then picks them up.",
                    color = GaldavioColors.textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            else -> LazyColumn(modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 16.dp)) {
                item {
                    rows.forEach { record ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp, horizontal = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(record.number, color = GaldavioColors.textPrimary,
                                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                                // A missing supplier shows a dash. The receipt date is appended
                                // only when present.
                                Text(
                                    "${record.supplier?.trade_name ?: "—"} · ${record.items.size} line(s)" +
                                        (record.received_at?.let { " · $it" } ?: ""),
                                    color = GaldavioColors.textSecondary, fontSize = 11.5.sp, maxLines = 1,
                                )
                            }
                            Box(
                                modifier = Modifier.clip(RoundedCornerShape(8.dp))
                                    .background(statusColor(record.status).copy(alpha = 0.14f))
                                    .padding(horizontal = 8.dp, vertical = 3.dp),
                            ) {
                                Text(record.status, color = statusColor(record.status),
                                    fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                            }
                            // Cancel a WAITING receipt — reverses the stock in.
                            if (record.can_be_cancelled) {
                                // Setting this record is what shows CancelReceiptDialog above.
                                IconButton(onClick = { cancelling = record }) {
                                    Icon(Icons.Default.Close, contentDescription = "Cancel receipt",
                                        tint = GaldavioColors.textSecondary, modifier = Modifier.size(16.dp))
                                }
                            }
                        }
                        HorizontalDivider(color = GaldavioColors.border)
                    }
                }
            }
        }
    }
}
