/*
 * Compose screens for three stock-audit tabs (losses, staff checks and coverage) plus a dialog for
 * editing audit settings. Each tab asks the view model to load its report when the tab is first
 * composed, then reads that report from the view model. The header always renders, while the
 * report sections render only once the report is non-null. The coverage tab and its settings card
 * share an editing flag that opens the dialog. The dialog edits local copies of the settings and
 * sends them to saveSettings as a map.
 */
package com.galdavio.pos.ui.audit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Switch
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
import com.galdavio.pos.data.remote.AuditSettingsDto
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * Parses a numeric string, falling back to 0.0 for null or unparseable text, e.g. "12.5" gives
 * 12.5 and "abc" gives 0.0.
 */
private fun num(v: String?) = v?.toDoubleOrNull() ?: 0.0

// ═════ LOSSES TAB ═════

@Composable
fun LossesTab(vm: StockAuditViewModel) {
    // Keyed on Unit, so the load runs once each time the tab enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadLosses() }
    // Until the load completes this is null, and the list holds only the header.
    val r = vm.losses
    LazyColumn(contentPadding = PaddingValues(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { LossesHeader(vm) }
        if (r != null) {
            item { LossesSummary(r) }
            item { LossesBreakdown(r) }
            item { LossesTotals(r) }
            // Optional sections are left out rather than drawn empty.
            if (r.topItems.isNotEmpty()) item { LossesTopItems(r) }
            if (r.byCategory.isNotEmpty()) item { LossesByCategory(r) }
            // The branch breakdown needs at least two branches; with one branch it is skipped.
            if (r.byBranch.size > 1) item { LossesByBranch(r) }
        }
    }
}

// ═════ STAFF CHECKS TAB ═════

@Composable
fun StaffChecksTab(vm: StockAuditViewModel) {
    LaunchedEffect(Unit) { vm.loadStaff() }
    val r = vm.staff
    LazyColumn(contentPadding = PaddingValues(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { StaffChecksHeader(vm) }
        item { StaffChecksIntro() }
        if (r != null) {
            item { StaffChecksSummary(r) }
            // Keying rows by userId keeps each row's state attached to the same user across
            // reloads. LazyColumn requires these keys to be unique.
            items(r.staff, key = { it.userId }) { s -> StaffCheckRow(s) }
            // The empty message follows the summary, so the summary still shows with zero staff.
            if (r.staff.isEmpty()) item { StaffChecksEmpty() }
        }
    }
}

// ═════ COVERAGE TAB ═════

@Composable
fun CoverageTab(vm: StockAuditViewModel) {
    LaunchedEffect(Unit) { vm.loadCoverage() }
    // The settings card receives this flag, and the dialog's dismiss callback resets it to false.
    val editing = remember { mutableStateOf(false) }
    val r = vm.coverage
    val s = vm.settings
    // The dialog needs loaded settings, so setting the flag before they arrive shows nothing until
    // they load.
    if (editing.value && s != null) SettingsDialog(vm, s) { editing.value = false }
    LazyColumn(contentPadding = PaddingValues(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { CoverageHeader(vm) }
        if (r != null) {
            item { CoverageSummary(r) }
            item { CoverageActions(r, vm) }
            if (r.neverCounted.isNotEmpty()) item { CoverageNeverCounted(r) }
        }
        // The settings card does not depend on the coverage report, so it can appear while
        // coverage is still null.
        if (s != null) item { CoverageSettingsCard(s, vm, editing) }
    }
}

@Composable
private fun SettingsDialog(vm: StockAuditViewModel, s: AuditSettingsDto, onDismiss: () -> Unit) {
    // The remember calls have no key, so the fields take the settings' values when the dialog
    // opens. Later changes to the settings do not overwrite edits in progress.
    var daily by remember { mutableStateOf(s.dailyItems.toString()) }
    var byValue by remember { mutableStateOf(s.recountAboveValue) }
    var byPct by remember { mutableStateOf(s.recountAbovePercent) }
    var blind by remember { mutableStateOf(s.blind) }
    var da by remember { mutableStateOf(s.daysA.toString()) }
    var db by remember { mutableStateOf(s.daysB.toString()) }
    var dc by remember { mutableStateOf(s.daysC.toString()) }
    GaldavioDialog("Stock count settings", onDismiss) {
        NumberField(daily, { daily = it }, "Daily cycle count: items per branch (0 = off)", Modifier.fillMaxWidth(), false)
        Text("Every morning each branch gets a count of this many items: some due, some worth most, some selling most, some at random, and anything with negative stock.",
            fontSize = 12.sp, color = GaldavioColors.textTertiary)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            NumberField(byValue, { byValue = it }, "Recount over ₹", Modifier.weight(1f))
            NumberField(byPct, { byPct = it }, "or over %", Modifier.weight(1f))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Blind counts", Modifier.weight(1f))
            Switch(blind, { blind = it })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            NumberField(da, { da = it }, "A every (days)", Modifier.weight(1f), false)
            NumberField(db, { db = it }, "B", Modifier.weight(1f), false)
            NumberField(dc, { dc = it }, "C", Modifier.weight(1f), false)
        }
        GaldavioDialogActions(onDismiss, "Save", {
            // Blank or non-numeric input falls back to defaults: daily gives 0, days give 30, 90
            // and 180, and the recount thresholds give "0". For example, "x" in the A field is
            // saved as 30. The thresholds stay strings, and onDismiss is handed to saveSettings.
            vm.saveSettings(mapOf(
                "daily_items" to (daily.toIntOrNull() ?: 0),
                "recount_above_value" to byValue.ifBlank { "0" },
                "recount_above_percent" to byPct.ifBlank { "0" },
                "blind" to blind,
                "days_a" to (da.toIntOrNull() ?: 30),
                "days_b" to (db.toIntOrNull() ?: 90),
                "days_c" to (dc.toIntOrNull() ?: 180),
            ), onDismiss) })
    }
}
