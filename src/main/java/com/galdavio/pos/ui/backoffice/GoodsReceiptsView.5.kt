package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.GoodsReceiptDto
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.ListRow
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

/*
 * Loads the goods receipts that are still open or partially billed, for one
 * vendor when vendorId is set, and lets the user pick one.
 */
@Composable
fun ReceiptPickerDialog(vendorId: String?, onDismiss: () -> Unit, onPick: (GoodsReceiptDto) -> Unit) {
    val api = remember { ApiClient.service }
    var list by remember { mutableStateOf<List<GoodsReceiptDto>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on vendorId, so changing the vendor cancels any running fetch and starts a new one.
    // Neither list nor error is cleared first, so the earlier result stays on screen until the new
    // one arrives.
    LaunchedEffect(vendorId) {
        try {
            val res = api.goodsReceipts("OPEN,PARTIAL", vendorId)
            // A successful response with no body counts as an empty list, so the spinner cannot
            // stay up forever.
            if (res.isSuccessful) list = res.body()?.results.orEmpty() else error = problem(res)
        } catch (e: Exception) {
            error = "Can't reach the server."
        }
    }

    GaldavioDialog(
        title = "Goods received, bill to come",
        onDismiss = onDismiss,
        width = 560.dp,
        scrollable = true,
    ) {
        ErrorLine(error)
        // The spinner shows only while neither a result nor an error has arrived. With an error
        // and no list, only the ErrorLine is shown.
        when {
            list == null && error == null ->
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            // `list` is a delegated var and cannot be smart-cast, hence the `!!` after the null
            // check.
            list != null && list!!.isEmpty() ->
                Text(
                    if (vendorId != null) "No goods from this supplier are waiting for their bill."
                    else "No goods are waiting for their bill.",
                    color = GaldavioColors.textSecondary, fontSize = 14.sp,
                )
            list != null ->
                Column {
                    list!!.forEachIndexed { index, r ->
                        if (index > 0) HorizontalDivider(color = GaldavioColors.borderSubtle)
                        // Missing numbers and blank challans are dropped from the subtitle, and a
                        // missing value shows as zero.
                        ListRow(
                            title = r.vendorName ?: "Supplier",
                            subtitle = listOfNotNull(
                                r.number,
                                AccountDates.short(r.date.orEmpty()),
                                r.challanNumber?.takeIf { it.isNotBlank() }?.let { "challan $it" },
                            ).joinToString(" · "),
                            trailing = formatIndianCurrencyDecimal(r.value ?: 0.0),
                            onClick = { onPick(r) },
                        )
                    }
                }
        }
    }
}
