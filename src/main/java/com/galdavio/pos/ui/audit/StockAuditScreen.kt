/*
 * Shows stock counts: a list of counts filtered to open or done, a dialog where a manager starts a
 * count from suggested items, the view of one count where lines are typed or scanned and then
 * submitted, approved, sent back or cancelled, and the manager's report tabs. All shared state
 * lives on StockAuditViewModel. The screen sets its role flags and calls load, the composables
 * below read its fields (counts, open, suggestions, loading, error, message), and they call its
 * methods (loadCounts, openCount, suggest, start, act, record). Setting vm.open replaces the whole
 * body with that count, and clearing it brings back the header, the tabs and the list.
 */
package com.galdavio.pos.ui.audit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.data.remote.AuditRule
import com.galdavio.pos.data.remote.CountLineDto
import com.galdavio.pos.data.remote.StockCountDto
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.ui.components.EmptyHint
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.MultiSelectField
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.ScreenTabs
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.StatusPill
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.PosPermissions

/** Tabs a manager sees; other roles get the counts alone. */
private val TABS = listOf("Counts", "Missing stock", "Staff checks", "Coverage")

/**
 * Stock counts: the counts given to this person (all of them for a manager), one count to fill in,
 * and for managers the loss, staff and coverage reports.
 */
@Composable
fun StockAuditScreen(
    role: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: StockAuditViewModel = viewModel(),
) {
    val vm = viewModel
    // Runs again only when role changes. Both role flags are set before load() is called, so they
    // are already in place when it runs.
    LaunchedEffect(role) {
        // Any role that canAccessInventory allows counts as a manager here. That flag gates the
        // report tabs, the "Start a count" button and "Cancel count".
        vm.isManager = PosPermissions.canAccessInventory(role)
        vm.isOwner = role == "OWNER"
        vm.load()
    }
    // The callback clears vm.message once it has been shown as a toast.
    ToastOn(vm.message) { vm.message = null }
    // Index into TABS. The tabs are only drawn for managers, so every other role stays at 0, which
    // is the counts list.
    var tab by remember { mutableIntStateOf(0) }
    // Read once into a local so that the null check below smart-casts it for CountView and the
    // header.
    val open = vm.open

    Column(modifier.fillMaxSize().background(GaldavioColors.background)) {
        if (open != null) {
            // Going back from a count clears vm.open and reloads the list, so statuses changed
            // inside the count show up. The subtitle joins title and branch and drops blanks:
            // title "" and branch "Main" gives just "Main".
            ScreenHeader(open.number.ifBlank { "Stock count" }, { vm.open = null; vm.loadCounts() }, vm.loading,
                subtitle = listOf(open.title, open.branch).filter { it.isNotBlank() }.joinToString(" · "))
        } else {
            ScreenHeader("Stock counts", onBack, vm.loading)
            if (vm.isManager) ScreenTabs(names = TABS, selected = tab, onSelect = { tab = it })
        }
        Column(Modifier.fillMaxSize().pageInsets()) {
            ErrorLine(vm.error)
            // An open count is checked first, so it covers whichever tab is selected; the chosen
            // tab comes back unchanged when the count is closed.
            when {
                open != null -> CountView(vm, open)
                tab == 1 -> LossesTab(vm)
                tab == 2 -> StaffChecksTab(vm)
                tab == 3 -> CoverageTab(vm)
                else -> CountsTab(vm)
            }
        }
    }
}

/**
 * Maps the server's status codes to labels. An unknown code is shown exactly as received.
 */
private fun statusLabel(status: String) = when (status) {
    "COUNTING" -> "Counting"
    "REVIEW" -> "To approve"
    "APPROVED" -> "Approved"
    "CANCELLED" -> "Cancelled"
    else -> status
}

/**
 * Same codes as statusLabel. CANCELLED and any unknown status fall through to the secondary text
 * colour.
 */
@Composable
private fun StatusOf(status: String) = StatusPill(statusLabel(status), when (status) {
    "COUNTING" -> GaldavioColors.primaryBlue
    "REVIEW" -> GaldavioColors.warningAmber
    "APPROVED" -> GaldavioColors.successGreen
    else -> GaldavioColors.textSecondary
})

@Composable
private fun CountsTab(vm: StockAuditViewModel) {
    // Local flag for the start dialog; the dialog's dismiss callback sets it back to false.
    var starting by remember { mutableStateOf(false) }
    if (starting) StartCountDialog(vm) { starting = false }
    LazyColumn(contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each chip sets showDone before calling loadCounts, so the reload sees the new
                // filter. Swapping the two steps would load the previous filter.
                FilterChip(selected = !vm.showDone, onClick = { vm.showDone = false; vm.loadCounts() }, label = { Text("Open") })
                FilterChip(selected = vm.showDone, onClick = { vm.showDone = true; vm.loadCounts() }, label = { Text("Done") })
                androidx.compose.foundation.layout.Spacer(Modifier.weight(1f))
                if (vm.isManager) Button(onClick = { starting = true }) { Text("Start a count") }
            }
        }
        // The hint text depends on the role, because only managers can start counts.
        if (vm.counts.isEmpty()) item {
            EmptyHint("No counts here", if (vm.isManager) "Start a count from the suggested items." else "Counts given to you show here.")
        }
        // Rows are keyed by count id, which keeps each row's identity across reloads. LazyColumn
        // requires these keys to be unique.
        items(vm.counts, key = { it.id }) { c -> CountRow(c) { vm.openCount(c.id) } }
    }
}

@Composable
private fun CountRow(c: StockCountDto, onOpen: () -> Unit) = Panel(Modifier.clickable(onClick = onOpen)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(listOf(c.number, c.title).filter { it.isNotBlank() }.joinToString(" · "), Modifier.weight(1f),
            color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        StatusOf(c.status)
    }
    // listOfNotNull drops the blank branch, a null assignedName and the recount part when none
    // wait. For example, an empty branch, 3 of 10 counted and 2 recounts reads "… · 3 of 10
    // counted · 2 to recount".
    Text(listOfNotNull(c.branch.takeIf { it.isNotBlank() }, c.assignedName, "${c.counted} of ${c.items} counted",
        c.recountsWaiting.takeIf { it > 0 }?.let { "$it to recount" }).joinToString(" · "),
        color = GaldavioColors.textSecondary, fontSize = 12.sp)
    // shortValue arrives as text. Text that does not parse is shown as zero rather than failing,
    // and a null value hides the line.
    c.shortValue?.let { Text("Short ${inr(it.toDoubleOrNull() ?: 0.0)}", color = GaldavioColors.dangerRed, fontSize = 12.sp) }
}

/** Picks the branch, person, rules and categories, asks for suggestions, then starts the count. */
@Composable
private fun StartCountDialog(vm: StockAuditViewModel, onDismiss: () -> Unit) {
    // Starts on the device's own branch if it is in the list, otherwise on the first branch,
    // otherwise null, which keeps "Suggest items" disabled. remember has no key, so this is chosen
    // once when the dialog opens.
    var branch by remember { mutableStateOf(vm.branches.firstOrNull { it.id == DeviceBranch.id }?.id ?: vm.branches.firstOrNull()?.id) }
    var person by remember { mutableStateOf<String?>(null) }
    var title by remember { mutableStateOf("") }
    // Defaults to blind when the settings are not loaded.
    var blind by remember { mutableStateOf(vm.settings?.blind ?: true) }
    val categories = remember { mutableStateListOf<String>() }
    // Rule key → how many items it picks; the default rules start ticked.
    fun firstN(r: AuditRule) = (r.defaults.values.firstOrNull() ?: 5).toString()
    // firstN takes the first value in the rule's defaults map, or 5 when the map is empty. Counts
    // are kept as text so the NumberField can hold partial input, and they only become numbers
    // when suggesting.
    val picked = remember {
        mutableStateMapOf<String, String>().apply { vm.rules.filter { it.key in DEFAULT_RULES }.forEach { put(it.key, firstN(it)) } }
    }
    // Maps a product id to its ticked state. A missing entry counts as ticked (`!= false`), so
    // every new suggestion starts selected without this map being reset.
    val chosen = remember { mutableStateMapOf<String, Boolean>() }
    // Runs once per opening of the dialog and clears any earlier suggestion list, so products from
    // a previous run can't be started by mistake.
    LaunchedEffect(Unit) { vm.suggestions = null }

    GaldavioDialog("Start a count", onDismiss, width = 620.dp, scrollable = true) {
        // Changing the branch drops the suggestions made for the old one. The chosen items then
        // become empty, which also disables "Start count" until the next suggestion.
        SelectField("Branch", vm.branches.map { SelectOption(it.id, it.name) }, branch, { branch = it; vm.suggestions = null },
            Modifier.fillMaxWidth())
        // The null option stands for anyone and is sent as assigned_to = null.
        SelectField("Who counts", listOf(SelectOption<String?>(null, "Anyone")) +
            vm.people.map { SelectOption<String?>(it.id, it.displayName) }, person, { person = it }, Modifier.fillMaxWidth())
        // Categories without an id are left out of the options. Picking an option toggles it in or
        // out of the list, and an empty list shows as "All categories".
        MultiSelectField("Categories", vm.categories.mapNotNull { c -> c.id?.let { SelectOption(it, c.name) } }, categories.toSet(),
            { id -> if (id in categories) categories.remove(id) else categories.add(id) }, Modifier.fillMaxWidth(), "All categories")
        SectionLabel("Which items")
        vm.rules.forEach { r ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Ticking a rule resets its count to the default, and unticking it removes the
                // key, so a typed count is lost.
                Checkbox(r.key in picked, { on -> if (on) picked[r.key] = firstN(r) else picked.remove(r.key) })
                Text(r.label, Modifier.weight(1f))
                if (r.key in picked) NumberField(picked[r.key] ?: "", { picked[r.key] = it }, "Items", Modifier.width(96.dp), false)
            }
        }
        // Counts that are blank or not numbers become 0, and anything not above 0 is dropped. For
        // example, {a:"5", b:"", c:"0"} sends {a:5}. The button stays disabled without a branch or
        // while loading.
        OutlinedButton(onClick = {
            vm.suggest(branch, picked.mapValues { it.value.toIntOrNull() ?: 0 }.filterValues { it > 0 }, categories.toList())
        }, enabled = branch != null && !vm.loading) { Text("Suggest items") }

        // null means suggestions have not been asked for yet, while an empty list means they were
        // asked for and nothing matched.
        vm.suggestions?.let { list ->
            SectionLabel("${list.size} items suggested")
            if (list.isEmpty()) Text("Nothing fits these rules.", color = GaldavioColors.textTertiary, fontSize = 13.sp)
            list.forEach { s ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(chosen[s.productId] != false, { chosen[s.productId] = it })
                    Column(Modifier.weight(1f)) {
                        Text(s.name, color = GaldavioColors.textPrimary, fontSize = 14.sp)
                        // Each reason code is turned into its rule label, and s.why follows them
                        // on the same line.
                        Text((s.reasons.map(vm::ruleLabel) + s.why).joinToString(" · "), color = GaldavioColors.textTertiary, fontSize = 12.sp)
                    }
                    Text("${s.stock} ${s.uom}", color = GaldavioColors.textSecondary, fontSize = 12.sp)
                }
            }
        }
        TextLine(title, { title = it }, "Title (optional)")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Blind count (hide the stock on record)", Modifier.weight(1f))
            Switch(blind, { blind = it })
        }
        // Recomputed on every recomposition from the current suggestions minus the unticked ones.
        // "Start count" needs at least one item.
        val items = vm.suggestions.orEmpty().filter { chosen[it.productId] != false }
        // The title is trimmed and may be empty. onDismiss is handed to vm.start rather than
        // called here, so the dialog stays open until start calls it.
        GaldavioDialogActions(onDismiss = onDismiss, confirmLabel = "Start count", confirmEnabled = items.isNotEmpty() && !vm.loading,
            onConfirm = {
                vm.start(mapOf(
                    "branch_id" to branch, "assigned_to" to person, "title" to title.trim(), "blind" to blind,
                    "product_ids" to items.map { it.productId },
                ), onDismiss)
            })
    }
}

/** One count: scan or type what is on the shelf, then submit; a manager approves or sends lines back. */
@Composable
private fun CountView(vm: StockAuditViewModel, c: StockCountDto) {
    // A count that is neither counting nor in review shows its lines read-only and offers no
    // actions except going back.
    val counting = c.status == "COUNTING"
    val review = c.status == "REVIEW"
    var code by remember { mutableStateOf("") }
    LazyColumn(contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Panel {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${c.counted} of ${c.items} counted", Modifier.weight(1f), color = GaldavioColors.textPrimary, fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold)
                    StatusOf(c.status)
                }
                if (c.recountsWaiting > 0) Text("${c.recountsWaiting} item(s) need a recount.", color = GaldavioColors.warningAmber, fontSize = 13.sp)
                c.shortValue?.let { Text("Short ${inr(it.toDoubleOrNull() ?: 0.0)}", color = GaldavioColors.dangerRed, fontSize = 13.sp) }
                c.extraValue?.let { Text("Extra ${inr(it.toDoubleOrNull() ?: 0.0)}", color = GaldavioColors.successGreen, fontSize = 13.sp) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // vm.act receives the action as a string: "submit", "approve", "reopen",
                    // "cancel" here, and "recount" on a line.
                    if (counting) Button(onClick = { vm.act("submit") }, enabled = !vm.loading) { Text("Submit") }
                    // Approving or sending a count back needs both the REVIEW status and the
                    // server's canApprove flag for this count.
                    if (review && c.canApprove) {
                        Button(onClick = { vm.act("approve") }, enabled = !vm.loading) { Text("Approve") }
                        OutlinedButton(onClick = { vm.act("reopen") }, enabled = !vm.loading) { Text("Back to counting") }
                    }
                    // Cancel is offered only to managers while the count is counting or in review.
                    // Unlike the other buttons, it is not disabled while loading.
                    if ((counting || review) && vm.isManager) TextButton(onClick = { vm.act("cancel") }) { Text("Cancel count") }
                }
            }
        }
        // The scan field exists only while counting. The text is cleared in record's callback and
        // not at send time, so the code stays visible until record calls back.
        if (counting) item {
            // A wedge scanner types the code and presses Enter; each scan adds one.
            OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("Scan or type a barcode") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    if (code.isNotBlank()) vm.record(null, "1", add = true, code = code.trim()) { code = "" }
                }))
        }
        // Lines are keyed by line id, so each row keeps its own edit state across reloads.
        items(c.lines, key = { it.id }) { l -> CountLineRow(vm, c, l) }
    }
}

@Composable
private fun CountLineRow(vm: StockAuditViewModel, c: StockCountDto, l: CountLineDto) = Panel {
    val counting = c.status == "COUNTING"
    // Re-initialised whenever the line or its server values change. It prefers the recount, then
    // the first count, then empty: counted "4" with recounted "6" starts at "6".
    var qty by remember(l.id, l.counted, l.recounted) { mutableStateOf(l.recounted ?: l.counted ?: "") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(1f)) {
            Text(l.name, color = GaldavioColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text((listOf(l.barcode, l.uom).filter { it.isNotBlank() } + l.reasons.map(vm::ruleLabel)).joinToString(" · "),
                color = GaldavioColors.textTertiary, fontSize = 12.sp)
        }
        if (l.needsRecount) StatusPill("Recount", GaldavioColors.warningAmber)
        if (counting) {
            NumberField(qty, { qty = it }, "Counted", Modifier.width(110.dp))
            // Sends the raw typed text for this product. The button is disabled while the text is
            // blank or while loading.
            TextButton(onClick = { vm.record(l.productId, qty) }, enabled = qty.isNotBlank() && !vm.loading) { Text("Save") }
        } else {
            // Outside counting, the row shows the recount, or else the count, or a dash when
            // neither exists.
            Text(l.recounted ?: l.counted ?: "–", color = GaldavioColors.textPrimary, fontSize = 14.sp)
        }
    }
    // The stock on record shows once the count is no longer blind to the counter.
    if (l.expected != null) {
        // For expected "10" and variance "-2" this reads "On record 10 · difference -2", followed
        // by the variance value in rupees. The line turns red only when the variance parses below
        // zero; text that doesn't parse counts as 0.
        Text(listOfNotNull("On record ${l.expected}", l.variance?.let { "difference $it" },
            l.varianceValue?.let { inr(it.toDoubleOrNull() ?: 0.0) }).joinToString(" · "),
            color = if ((l.variance?.toDoubleOrNull() ?: 0.0) < 0) GaldavioColors.dangerRed else GaldavioColors.textSecondary, fontSize = 12.sp)
    }
    // Flags a line whose recount was done by the same person.
    if (l.samePersonRecount) Text("Recounted by the same person.", color = GaldavioColors.warningAmber, fontSize = 12.sp)
    // Offered only to approvers during review, on lines that have a variance and are not already
    // marked for recount. It sends just this line's id in line_ids.
    if (c.status == "REVIEW" && c.canApprove && !l.needsRecount && l.variance != null) {
        TextButton(onClick = { vm.act("recount", mapOf("line_ids" to listOf(l.id))) }) { Text("Recount this") }
    }
}
