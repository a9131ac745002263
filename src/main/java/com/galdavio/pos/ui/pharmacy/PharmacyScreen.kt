package com.galdavio.pos.ui.pharmacy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galdavio.pos.data.remote.ExpiryLot
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.components.ItemLinePicker
import com.galdavio.pos.ui.components.GaldavioConfirmDialog
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.ScreenTabs
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.theme.GaldavioColors

/** Pharmacy: near-expiry sweep, Schedule H1 register, drug substitutes. */
@Composable
fun PharmacyScreen(viewModel: PharmacyViewModel, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // A store without the pharmacy feature sees only the near-expiry tab; a chemist sees the full module.
    val generic = StoreProfile.current
    val showRegister = generic.feature("pharmacy", generic.isPharmacy())
    // With the register hidden only one label remains and no tabs are drawn, so `tab` stays 0 and
    // the other two tabs cannot be reached.
    val tabLabels = if (showRegister) TABS else listOf(TABS.first())
    var tab by remember { mutableIntStateOf(0) }
    // Keyed on `tab`, so each switch reloads that tab's data. The substitutes tab loads nothing
    // here; it waits for a pick.
    LaunchedEffect(tab) {
        if (tab == 0) viewModel.loadExpiring()
        else if (tab == 1) viewModel.loadRegister()
    }
    ToastOn(viewModel.message) { viewModel.message = null }

    Column(modifier.fillMaxSize().background(GaldavioColors.background)) {
        ScreenHeader(
            title = if (showRegister) "Pharmacy" else "Near expiry",
            onBack = onBack,
            busy = viewModel.loading,
        )
        if (tabLabels.size > 1) ScreenTabs(tabLabels, tab, onSelect = { tab = it })
        Column(pageInsets(Modifier.fillMaxSize())) {
            ErrorLine(viewModel.error)
            when (tab) {
                0 -> ExpiryTab(viewModel)
                1 -> RegisterTab(viewModel)
                else -> SubstitutesTab(viewModel)
            }
        }
    }
}

@Composable
private fun ExpiryTab(vm: PharmacyViewModel) {
    // Held by this composable, so the selection is dropped when another tab replaces it.
    val chosen = remember { mutableStateMapOf<String, ExpiryLot>() }
    val confirmReturn = remember { mutableStateOf(false) }

    if (confirmReturn.value) {
        GaldavioConfirmDialog(
            title = "Return to suppliers?",
            message = "One debit note per bill for ${chosen.size} lot(s); the amount comes off what you owe each supplier.",
            confirmText = "Return",
            onDismiss = { confirmReturn.value = false },
            onConfirm = {
                vm.returnLots(chosen.values.toList()) { chosen.clear() }
                confirmReturn.value = false
            },
        )
    }

    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
    ) {
        item { ExpiryBulkBar(chosen, vm, confirmReturn) }
        if (vm.expiring.isEmpty()) item { EmptyExpiry(vm) }
        vm.expiring.forEach { group ->
            item(key = group.vendorName) { VendorHeader(group) }
            // Lazy keys must be unique across the whole list, so a `batchId` must not repeat
            // across vendor groups or equal a vendor name.
            items(group.lots, key = { it.batchId }) { lot -> ExpiryLotRow(lot, chosen) }
        }
    }
}

@Composable
private fun RegisterTab(vm: PharmacyViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
    ) {
        item { RegisterHeader(vm, scope, context) }
        item { RegisterHint() }
        val rows = vm.register?.rows.orEmpty()
        if (rows.isEmpty()) item { RegisterEmpty() }
        // Two rows with the same invoice number and drug would give the same key, which the lazy
        // list does not allow.
        items(rows, key = { it.invoiceNumber + it.drug }) { row -> RegisterRow(row) }
    }
}

@Composable
private fun SubstitutesTab(vm: PharmacyViewModel) {
    val picking = remember { mutableStateOf(false) }
    val chosenName = remember { mutableStateOf<String?>(null) }
    if (picking.value) {
        ItemLinePicker(
            title = "Medicine",
            onPick = { line ->
                chosenName.value = line.product.name +
                    (line.product.salt.ifBlank { null }?.let { " — $it" } ?: "")
                vm.findSubstitutes(line.product.id)
                picking.value = false
            },
            onDismiss = { picking.value = false },
            askQuantity = false,
        )
    }
    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
    ) {
        item { SubstitutesHeader(picking, chosenName) }
        val subs = vm.substitutes
        // Null means no search has run yet, so the empty message shows only after a search returns
        // nothing.
        if (subs != null && subs.isEmpty()) item { SubstitutesEmpty() }
        items(subs ?: emptyList(), key = { it.productId }) { sub ->
            SubstituteRow(sub)
        }
    }
}

/** Which sweep. */
private val TABS = listOf("Near expiry", "H1 register", "Substitutes")
