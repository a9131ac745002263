/*
 * Shows one item's stock register in a full-screen dialog and reloads it from the server whenever
 * the period, branch or movement-kind filter changes. StockRegisterScreen owns the filter states
 * and the loaded data and passes them all to StockRegisterBodyContent. RegisterBody lays out the
 * filters item and one row per movement. branchField, typeField and periodField build the filter
 * controls as composable lambdas that take a Modifier. Blank select values are turned into null
 * filters, and the movement kinds seen in any load are collected so the kind filter keeps offering
 * them.
 */
package com.galdavio.pos.ui.backoffice

import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.RegisterBranchDto
import com.galdavio.pos.data.remote.StockRegisterDto
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.PeriodControl
import com.galdavio.pos.ui.components.PeriodPreset
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.formatQuantity
import com.galdavio.pos.ui.components.isWideScreen
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import java.io.IOException
import kotlinx.coroutines.CancellationException

/**
 * One item's stock register: every movement in and out over a period, with the running balance,
 * for one branch or all, and optionally one kind of movement.
 */
@Composable
fun StockRegisterScreen(productId: String, productName: String, onDismiss: () -> Unit) {
    // Starts on this month, from monthStart(0) to today. The preset is not an effect key, so only
    // changes to from or to reload.
    val presetState = remember { mutableStateOf(PeriodPreset.THIS_MONTH) }
    val fromState = remember { mutableStateOf(AccountDates.monthStart(0)) }
    val toState = remember { mutableStateOf(AccountDates.today()) }
    // Null for branch or kind means no filter and is sent as null.
    val branchIdState = remember { mutableStateOf<String?>(null) }
    val typeState = remember { mutableStateOf<String?>(null) }
    // Movement kinds met so far (code → label), so the filter keeps offering them once one is picked.
    val types = remember { mutableStateMapOf<String, String>() }
    var data by remember { mutableStateOf<StockRegisterDto?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on the four filter values, so any change cancels a running load and starts a new one.
    LaunchedEffect(fromState.value, toState.value, branchIdState.value, typeState.value) {
        loading = true; error = null
        try {
            val res = ApiClient.service.getStockRegister(productId, fromState.value, toState.value, branchIdState.value, typeState.value)
            val body = res.body()
            if (res.isSuccessful && body != null) {
                data = body
                // The map only ever grows. A row whose type has no label uses its code as the
                // label.
                body.rows.forEach { r -> r.type?.let { t -> types[t] = r.typeLabel ?: t } }
            } else error = res.problem()
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled load, from a key change or the dialog closing, is not
            // reported as an error. This catch must come before the general Exception catch.
            throw e
        } catch (e: IOException) {
            error = "Can't reach the server. Check the connection and try again."
        } catch (e: Exception) {
            Log.e("StockRegister", "load failed", e)
            error = "Something went wrong showing this report."
        }
        // Not reached when the load is cancelled. On failure, data still holds the previous
        // result.
        loading = false
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = GaldavioColors.background) {
            StockRegisterBodyContent(
                data, loading, error, data?.branches.orEmpty(), types,
                presetState, fromState, toState, branchIdState, typeState, productName, onDismiss,
            )
        }
    }
}

/** The register under its header: the filters item, then one row per movement. */
@Composable
internal fun RegisterBody(
    data: StockRegisterDto?,
    loading: Boolean,
    error: String?,
    branches: List<RegisterBranchDto>,
    types: SnapshotStateMap<String, String>,
    preset: PeriodPreset,
    from: String,
    to: String,
    branchId: String?,
    type: String?,
    onPeriodChange: (PeriodPreset, String, String) -> Unit,
    onBranchChange: (String?) -> Unit,
    onTypeChange: (String?) -> Unit,
) {
    val wide = isWideScreen()
    // Empty until data has loaded.
    val uom = data?.product?.uom?.lowercase() ?: ""
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            // The branch filter is offered only when there is more than one branch. Null ids
            // become "" for the selects, and blank choices come back as null.
            stockRegisterItemContent(
                data, branches.size > 1, branches, wide, error, loading, uom, preset, from, to, onPeriodChange,
                branchId ?: "", { onBranchChange(it.ifBlank { null }) }, types, type ?: "", { onTypeChange(it.ifBlank { null }) },
            )
        }
        val rows = data?.rows.orEmpty()
        // Shown only after a load returns no rows, never while data is still null.
        if (data != null && rows.isEmpty()) item {
            Text("No movements in this period.", Modifier.padding(16.dp), color = GaldavioColors.textSecondary)
        }
        items(rows.size) { i ->
            val r = rows[i]
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(listOfNotNull(r.typeLabel ?: r.type, r.docNumber).joinToString(" "), fontWeight = FontWeight.Medium, fontSize = 14.sp)
                    Text(listOfNotNull(AccountDates.short(r.date), r.party, r.branch).joinToString(" · "),
                        color = GaldavioColors.textSecondary, fontSize = 12.sp)
                }
                Column {
                    // If inQty is positive only it is shown, in green. Otherwise outQty is shown
                    // in red with a minus sign, so inQty 0 and outQty 3 give "−3".
                    Text(if (r.inQty > 0) "+${qty(r.inQty)}" else "−${qty(r.outQty)}",
                        color = if (r.inQty > 0) GaldavioColors.successGreen else GaldavioColors.dangerRed, fontSize = 14.sp)
                    // The balance after this movement, then the value when the row has one.
                    Text("= ${qty(r.balance)}" + (r.value?.let { " · ${formatIndianCurrencyDecimal(it)}" } ?: ""),
                        color = GaldavioColors.textSecondary, fontSize = 12.sp)
                }
            }
            HorizontalDivider(color = GaldavioColors.borderSubtle)
        }
    }
}

/** A stock figure as text, without trailing zeros. */
internal fun qty(v: Double): String = formatQuantity(v)

/**
 * Period filter built as a lambda, so the caller decides where it goes by passing the Modifier.
 */
internal fun periodField(preset: PeriodPreset, from: String, to: String, onPeriod: (PeriodPreset, String, String) -> Unit):
    @Composable (Modifier) -> Unit = { m -> PeriodControl(preset, from, to, onPeriod, m) }

/** Branch filter; a blank id means every branch. */
internal fun branchField(branches: List<RegisterBranchDto>, branchId: String, onBranch: (String) -> Unit):
    @Composable (Modifier) -> Unit = { m ->
        SelectField("Branch", listOf(SelectOption("", "All branches")) + branches.map { SelectOption(it.id, it.name) },
            branchId, onBranch, m)
    }

/** Movement-kind filter; a blank code means every kind. */
internal fun typeField(types: Map<String, String>, type: String, onType: (String) -> Unit):
    @Composable (Modifier) -> Unit = { m ->
        SelectField("Movements", listOf(SelectOption("", "All movements")) + types.map { (k, v) -> SelectOption(k, v) },
            type, onType, m)
    }
