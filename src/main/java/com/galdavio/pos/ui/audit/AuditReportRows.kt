/*
 * Draws the pieces of three stock-audit reports (losses, staff checks and coverage), each taking
 * part of a report object and laying it out as figures inside a Panel. Each report also has a
 * header bar built on ReportBar, which writes days or branchId straight into StockAuditViewModel
 * and then calls that report's own loader. Only that report reloads, and it reads the new values.
 * Amounts arrive as text and pass through the local money helper before they are shown. The
 * coverage pieces can also start a count for the items never counted and show the count settings,
 * with role checks on the view model deciding who sees those buttons.
 */
package com.galdavio.pos.ui.audit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.AuditSettingsDto
import com.galdavio.pos.data.remote.CoverageReport
import com.galdavio.pos.data.remote.LossReport
import com.galdavio.pos.data.remote.NamedValue
import com.galdavio.pos.data.remote.StaffCheck
import com.galdavio.pos.data.remote.StaffChecks
import com.galdavio.pos.ui.components.EmptyHint
import com.galdavio.pos.ui.components.Figure
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.StatusPill
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * Null or non-numeric text becomes 0.0, so a bad value shows as zero instead of failing.
 */
private fun money(v: String?) = inr(v?.toDoubleOrNull() ?: 0.0)

/** "cash_refunds" → "Cash refunds". */
private fun words(key: String) = key.replace('_', ' ').replaceFirstChar { it.uppercase() }

/** The period (when [days] is shown) and branch of a report; a change reloads it. */
@Composable
private fun ReportBar(vm: StockAuditViewModel, days: Boolean, reload: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The period is written to the view model before reload() runs, so the loader reads the
        // new days.
        if (days) listOf(7, 30, 90).forEach { d ->
            FilterChip(selected = vm.days == d, onClick = { vm.days = d; reload() }, label = { Text("$d days") })
        }
        // The branch picker shows only with more than one branch. Its null option means all
        // branches, and with a single branch branchId keeps whatever it held.
        if (vm.branches.size > 1) {
            SelectField("Branch", listOf(SelectOption<String?>(null, "All branches")) + vm.branches.map { SelectOption<String?>(it.id, it.name) },
                vm.branchId, { vm.branchId = it; reload() }, Modifier.weight(1f))
        }
    }
}

@Composable
private fun NamedValues(title: String, rows: List<NamedValue>) = Panel {
    SectionLabel(title)
    rows.forEach { Figure(it.name, money(it.value)) }
}

// ═════ LOSSES ═════

@Composable
internal fun LossesHeader(vm: StockAuditViewModel) = ReportBar(vm, true) { vm.loadLosses() }

@Composable
internal fun LossesSummary(r: LossReport) = Panel {
    // The percentage foot is shown only when lossPercent is non-null, for example "12.5% of
    // sales".
    Figure("Stock lost", money(r.totalLoss), bold = true, color = GaldavioColors.dangerRed,
        foot = r.lossPercent?.let { "$it% of sales" })
    Figure("Sales in the period", money(r.sales))
}

@Composable
internal fun LossesBreakdown(r: LossReport) = Panel {
    SectionLabel("Where it went")
    Figure("Short at counts", money(r.countShortage))
    Figure("Damaged", money(r.damaged))
    Figure("Expired", money(r.expired))
    Figure("Short in transit", money(r.shortInTransit))
    Figure("Manual corrections", money(r.manualCorrections))
    // Count surplus is listed here as its own figure in green.
    Figure("Extra found at counts", money(r.countSurplus), color = GaldavioColors.successGreen)
}

@Composable
internal fun LossesTotals(r: LossReport) = Panel {
    SectionLabel("Counts")
    Figure("Counts approved", "${r.countsApproved}")
    Figure("Lines counted", "${r.linesCounted}")
    // The accuracy foot appears only when accuracyPercent is non-null.
    Figure("Lines that matched", "${r.linesMatched}", foot = r.accuracyPercent?.let { "$it% accurate" })
}

@Composable
internal fun LossesTopItems(r: LossReport) = Panel {
    SectionLabel("Most lost")
    // trim drops the trailing space when uom is blank, so the foot reads "3" rather than "3 ".
    r.topItems.forEach { Figure(it.name, money(it.value), foot = "${it.quantity} ${it.uom}".trim()) }
}

@Composable
internal fun LossesByCategory(r: LossReport) = NamedValues("By category", r.byCategory)

@Composable
internal fun LossesByBranch(r: LossReport) = NamedValues("By branch", r.byBranch)

// ═════ STAFF CHECKS ═════

@Composable
internal fun StaffChecksHeader(vm: StockAuditViewModel) = ReportBar(vm, true) { vm.loadStaff() }

@Composable
internal fun StaffChecksIntro() = Text(
    "Cancelled bills, returns, discounts, price changes, short drawers and wrong PINs by person. A flag is a reason to look, not proof.",
    color = GaldavioColors.textSecondary, fontSize = 13.sp,
)

@Composable
internal fun StaffChecksSummary(r: StaffChecks) = Panel {
    SectionLabel("Whole shop")
    // Each key goes through words, while its value goes to Figure as it comes, without money.
    r.shop.forEach { (k, v) -> Figure(words(k), v) }
}

@Composable
internal fun StaffCheckRow(s: StaffCheck) = Panel {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(s.name, Modifier.weight(1f), color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        s.flags.forEach { StatusPill(words(it), GaldavioColors.warningAmber) }
    }
    // The role foot appears only when the role is non-blank, passed through words.
    Figure("Bills", "${s.bills} · ${money(s.sales)}", foot = s.role.takeIf { it.isNotBlank() }?.let(::words))
    if (s.cancelledBills > 0) Figure("Cancelled bills", "${s.cancelledBills} · ${money(s.cancelledValue)}")
    if (s.returns > 0) Figure("Returns", "${s.returns} · ${money(s.returnsValue)}", foot = "Cash refunds ${money(s.cashRefunds)}")
    if (s.discountLines > 0) Figure("Discounts", "${s.discountLines} lines · ${money(s.discountValue)}")
    if (s.priceOverrides > 0) Figure("Prices changed", "${s.priceOverrides}")
    // This reads like "2 of 10 · ₹…": short drawers out of drawers closed, then the amount.
    if (s.shiftsShort > 0) Figure("Short drawers", "${s.shiftsShort} of ${s.shiftsClosed} · ${money(s.drawerShort)}")
    if (s.wrongPins > 0) Figure("Wrong PINs", "${s.wrongPins}")
    // countShortage is text. It is shown only when it parses to more than zero, so unparsable text
    // hides the line.
    if ((s.countShortage.toDoubleOrNull() ?: 0.0) > 0) Figure("Short at their counts", money(s.countShortage))
}

@Composable
internal fun StaffChecksEmpty() = EmptyHint("Nobody to show", "No one billed or counted in this period.")

// ═════ COVERAGE ═════

@Composable
internal fun CoverageHeader(vm: StockAuditViewModel) = ReportBar(vm, false) { vm.loadCoverage() }

@Composable
internal fun CoverageSummary(r: CoverageReport) = Panel {
    // The branch name is added as a foot only when it is non-blank.
    Figure("Items in stock", "${r.itemsInStock}", foot = r.branch.takeIf { it.isNotBlank() })
    Figure("Stock at cost", money(r.stockValue))
    r.counted.forEach { (window, c) ->
        Figure("Counted in ${words(window)}", "${c.items} items", foot = "${c.itemsPercent}% of items, ${c.valuePercent}% of value")
    }
    SectionLabel("By class")
    // The class key is shown as given, not passed through words. The foot reads "Up to date"
    // unless some items are overdue.
    r.classes.forEach { (k, c) ->
        Figure("$k · ${c.items} items, every ${c.everyDays} days", money(c.value),
            foot = if (c.overdue > 0) "${c.overdue} overdue" else "Up to date")
    }
}

/** Starts a count of the items never counted, which then opens. */
@Composable
internal fun CoverageActions(r: CoverageReport, vm: StockAuditViewModel) {
    // Only managers see the button, and only when there is something to count; otherwise nothing
    // is drawn.
    if (!vm.isManager || r.neverCounted.isEmpty()) return
    Button(onClick = {
        vm.start(mapOf(
            "branch_id" to vm.branchId, "title" to "Never counted", "blind" to (vm.settings?.blind ?: true),
            "product_ids" to r.neverCounted.map { it.productId },
        )) {}
    }, enabled = !vm.loading, modifier = Modifier.fillMaxWidth()) { Text("Count the ${r.neverCounted.size} never counted") }
}

@Composable
internal fun CoverageNeverCounted(r: CoverageReport) = Panel {
    // The title shows the full total while the list may be shorter. With a total of 40 and 25
    // listed, the line below reads "and 15 more".
    SectionLabel("Never counted (${r.neverCountedTotal})")
    r.neverCounted.forEach { Figure("${it.name} · ${it.klass}", money(it.value)) }
    if (r.neverCountedTotal > r.neverCounted.size) {
        Text("and ${r.neverCountedTotal - r.neverCounted.size} more", color = GaldavioColors.textTertiary, fontSize = 12.sp)
    }
}

@Composable
internal fun CoverageSettingsCard(s: AuditSettingsDto, vm: StockAuditViewModel, editing: MutableState<Boolean>) = Panel {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Count settings", Modifier.weight(1f), color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // Only owners can change the settings. The button just sets the caller's editing state,
        // and the caller decides what that opens.
        if (vm.isOwner) TextButton(onClick = { editing.value = true }) { Text("Change") }
    }
    // A dailyItems of zero or less shows as "Off".
    Figure("Daily cycle count", if (s.dailyItems > 0) "${s.dailyItems} items" else "Off")
    // The value threshold is given a fixed ₹ sign and printed raw, next to the percentage.
    Figure("Recount over", "₹${s.recountAboveValue} or ${s.recountAbovePercent}%")
    Figure("Blind counts", if (s.blind) "Yes" else "No")
    Figure("Count A / B / C every", "${s.daysA} / ${s.daysB} / ${s.daysC} days")
}
