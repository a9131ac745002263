/*
 * Shows and edits the ledgers that bills post to, with all data and calls going through
 * AccountsUsedViewModel. The screen loads once, then draws the view model's defaults, cash places,
 * payment modes and rules in one lazy list. Taps in the list only set local state (picking,
 * cashFor, adding). Each non-null or true value opens a dialog drawn after the list, and that
 * dialog calls setDefault, setCash, setMode, saveRule or deleteRule. Busy and error state live in
 * the view model, so every dialog disables its actions while a call runs and closes itself only
 * when the callback reports success.
 */
package com.galdavio.pos.ui.books

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.data.remote.CashPlaceDto
import com.galdavio.pos.data.remote.DefaultAccountDto
import com.galdavio.pos.ui.components.AccountField
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.GaldavioAlertDialog
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.counterLabel

/** Rule kinds and their labels, in display order. */
private val KINDS: List<Pair<String, String>> = listOf(
    "SALES" to "Sales",
    "SALES_RETURN" to "Sales returns",
    "PURCHASE" to "Purchases",
    "PURCHASE_RETURN" to "Purchase returns",
)

/** The ledger nature each kind posts to. */
private val KIND_NATURE: Map<String, String> = mapOf(
    "SALES" to "INCOME",
    "SALES_RETURN" to "INCOME",
    "PURCHASE" to "EXPENSE",
    "PURCHASE_RETURN" to "EXPENSE",
)

/** The ledger group for each kind. */
internal val KIND_GROUP: Map<String, String> = mapOf(
    "SALES" to "Sales Accounts",
    "SALES_RETURN" to "Sales Returns",
    "PURCHASE" to "Purchase Accounts",
    "PURCHASE_RETURN" to "Purchase Returns",
)

/** GST rates offered when choosing what a rule applies at. */
private val RATES = listOf("0", "5", "18", "40")

/**
 * Default accounts: the accounts bills post to, the cash accounts of each place,
 * payment modes and the posting rules.
 */
@Composable
fun AccountsUsedScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    vm: AccountsUsedViewModel = viewModel(),
) {
    // LaunchedEffect keyed on Unit runs once when the screen enters composition and not on
    // recomposition, so load is called again only if the screen leaves composition and comes back.
    LaunchedEffect(Unit) { vm.load() }

    // Per-default "change" picker (null = closed) and the cash-account picker target.
    var picking by remember { mutableStateOf<DefaultAccountDto?>(null) }
    // Holds the branch or counter whose cash account is being chosen. A non-null value opens
    // CashAccountDialog at the end of this function, and its dismiss sets this back to null.
    var cashFor by remember { mutableStateOf<CashPlaceDto?>(null) }
    // True while AddRuleDialog is open. The "Add a rule" button sets it, and the dialog's
    // onDismiss clears it.
    var adding by remember { mutableStateOf(false) }

    // The callback sets vm.message back to null. That also empties the inline message item below,
    // because it reads the same field.
    ToastOn(vm.message) { vm.message = null }

    // d is read once per composition. While it is null, as before load has filled it, the list
    // shows only the hint and the message, and every section below is skipped.
    val d = vm.data
    Column(modifier = modifier.background(GaldavioColors.background)) {
        ScreenHeader("Default accounts", onBack = onBack, loading = vm.loading)
        LazyColumn(
            modifier = Modifier.fillMaxSize().pageInsets(),
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { Text("Change any of these to post to a different ledger.", color = GaldavioColors.textSecondary, fontSize = 12.sp) }
            // This item is emitted even when the message is null, in which case it renders
            // nothing.
            item { vm.message?.let { Text(it) } }
            if (d != null) {
                // The cash section depends on vm.cash separately from d, so it appears only when
                // both are non-null.
                val cash = vm.cash
                if (cash != null) {
                    item { Text("Cash accounts", fontWeight = FontWeight.SemiBold, fontSize = 15.sp) }
                    item {
                        Panel {
                            // A divider goes before every place except the first, so a single
                            // place has none.
                            (cash.locations + cash.counters).forEachIndexed { i, p ->
                                if (i > 0) HorizontalDivider(color = GaldavioColors.borderSubtle)
                                // Tapping anywhere on a place row sets cashFor, which opens the
                                // cash-account dialog for that place.
                                Row(
                                    modifier = Modifier.fillMaxWidth()
                                        .clickable { cashFor = p }
                                        .padding(vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // A place with no counterId is branch-level and shows the
                                    // branch name. A counter shows counterLabel of its name, or of
                                    // its code when the name is blank.
                                    Text(
                                        if (p.counterId == null) p.branch else counterLabel(p.name.ifBlank { p.code }),
                                        color = GaldavioColors.textSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f),
                                    )
                                    // The account name is found by matching p.ledgerId against
                                    // cash.accounts. A null ledgerId, or an id missing from that
                                    // list, shows "Not set".
                                    Text(
                                        cash.accounts.firstOrNull { it.id == p.ledgerId }?.name ?: "Not set",
                                        color = GaldavioColors.primaryBlue, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                                    )
                                }
                            }
                        }
                    }
                }
                // The bank pair is shown on its own, apart from the other defaults.
                val bankRoles = setOf("BANK", "BANK_CHARGES")

                // ── Accounts ──
                item { Text("Accounts", fontWeight = FontWeight.SemiBold, fontSize = 15.sp) }
                // Only defaults whose role is outside BANK and BANK_CHARGES appear here. Tapping a
                // row stores it in picking, which opens the change dialog below.
                item { DefaultsPanel(d.defaults.filter { it.role !in bankRoles }, onPick = { picking = it }) }

                // ── Modes ──
                if (vm.modes.isNotEmpty()) {
                    item {
                        Text("Modes", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                    }
                    item {
                        Column {
                            vm.modes.forEach { m ->
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(m.label, color = GaldavioColors.textSecondary, fontSize = 14.sp)
                                    }
                                    // Every ledger in vm.ledgers is offered, with no filter by
                                    // nature. A null or blank choice is ignored, so a mode cannot
                                    // be cleared from here, only moved to another ledger.
                                    SelectField(
                                        label = m.label,
                                        options = vm.ledgers.map { SelectOption(it.id, it.name) },
                                        value = m.ledgerId,
                                        onSelect = { v ->
                                            if (!v.isNullOrBlank()) vm.setMode(m, v)
                                        },
                                        modifier = Modifier.widthIn(min = 220.dp),
                                    )
                                }
                            }
                        }
                    }
                }

                // ── Rules ──
                item {
                    Text(
                        "Rules",
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 15.sp,
                    )
                }
                // The same panel, fed only the BANK and BANK_CHARGES defaults, so these two rows
                // sit above the rule list and open the same change dialog.
                item { DefaultsPanel(d.defaults.filter { it.role in bankRoles }, onPick = { picking = it }) }
                item {
                    TextButton(onClick = { adding = true }) {
                        Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("Add a rule")
                    }
                }
                // The hint is shown only when there are no rules at all.
                if (d.rules.isEmpty()) {
                    item { Text("No rules yet. Add one to post by GST rate or item category.", color = GaldavioColors.textTertiary, fontSize = 11.sp) }
                }
                // Rules are keyed by id, so each row's remembered confirm flag stays with its own
                // rule when the list changes, for example after the rule above it is deleted.
                items(d.rules, key = { it.id }) { rule ->
                    var confirm by remember { mutableStateOf(false) }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            // The label comes from KINDS. For example, "SALES_RETURN" shows "Sales
                            // returns", and an eventKind missing from the table is shown as its
                            // raw value.
                            Text(
                                KINDS.firstOrNull { it.first == rule.kind }?.second ?: rule.kind,
                                fontWeight = FontWeight.Medium, fontSize = 14.sp,
                            )
                            // rule.where is shown as given, followed by the ledger name or "Not
                            // set" when the ledger is blank.
                            Text(
                                "${rule.where} → ${rule.ledger.ifBlank { "Not set" }}",
                                color = GaldavioColors.textTertiary, fontSize = 11.sp,
                            )
                        }
                        // The delete icon only raises the confirmation and is disabled while
                        // vm.busy is true.
                        IconButton(onClick = { confirm = true }, enabled = !vm.busy) {
                            Icon(Icons.Outlined.Delete, contentDescription = "Delete", tint = GaldavioColors.textTertiary, modifier = Modifier.size(18.dp))
                        }
                    }
                    // Confirming sets confirm to false before calling deleteRule, so the dialog
                    // closes whatever the outcome of the delete.
                    if (confirm) AlertDialog(
                        onDismissRequest = { confirm = false },
                        title = { Text("Delete this rule?") },
                        text = { Text("Bills it covers fall back to the default account.") },
                        confirmButton = {
                            TextButton(onClick = { confirm = false; vm.deleteRule(rule) }) { Text("Delete") }
                        },
                        dismissButton = { TextButton(onClick = { confirm = false }) { Text("Cancel") } },
                    )
                }
            }
        }
    }

    // Change which account a default posts to.
    picking?.let { a ->
        val options = vm.ledgers.filter { a.nature == null || it.nature == a.nature }
        // The only button is Cancel. A choice in AccountField saves at once through setDefault,
        // and picking is cleared only when the callback reports ok, so a failed save leaves the
        // dialog open. The ledger types offered follow the default's nature: for example,
        // "EXPENSE" gives "PURCHASE,PURCHASE_RETURN,EXPENSE", while a null or unlisted nature
        // gives "ANY".
        GaldavioAlertDialog(
            onDismissRequest = { picking = null },
            title = { Text(a.label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                ) {
                    Text(
                        "Bills post here unless a rule or the bill says otherwise. The old account keeps its entries.",
                        color = GaldavioColors.textSecondary,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    // The account types offered follow the nature of this default.
                    AccountField(
                        label = a.label,
                        kinds = when (a.nature) {
                            "ASSET" -> "CASH,BANK,ASSET"
                            "EXPENSE" -> "PURCHASE,PURCHASE_RETURN,EXPENSE"
                            "INCOME" -> "SALES,SALES_RETURN,INCOME"
                            "LIABILITY" -> "TAX,LOAN,PROVISION,CAPITAL"
                            else -> "ANY"
                        },
                        selectedId = a.ledgerId,
                        onPick = { id -> if (id != null) vm.setDefault(a.role, a.label, id) { ok -> if (ok) picking = null } },
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { picking = null }) { Text("Cancel") }
            },
        )
    }

    // The dialog shares the screen's view model, and its onDismiss resets adding.
    if (adding) AddRuleDialog(vm = vm, onDismiss = { adding = false })

    // Choosing a cash account — or typing a new name to create one in line.
    cashFor?.let { p ->
        CashAccountDialog(place = p, vm = vm, onDismiss = { cashFor = null })
    }
}

// ── Cash accounts ────────────────────────────────────────────

/** Picks the cash account a branch or counter posts to, or creates a new one by name. */
@Composable
private fun CashAccountDialog(
    place: CashPlaceDto,
    vm: AccountsUsedViewModel,
    onDismiss: () -> Unit,
) {
    // Holds the name typed for a new cash account. It starts empty each time the dialog opens,
    // because the dialog leaves composition when cashFor is null.
    var newName by remember { mutableStateOf("") }
    // When vm.cash is null the list is empty, and only the create row and the error line remain.
    val accounts = vm.cash?.accounts.orEmpty()
    // The title follows the same rule as the list row: a branch name for branch-level places, and
    // a counter label for counter places.
    GaldavioAlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                if (place.counterId == null)
                    "${place.branch}: cash account"
                else
                    "${counterLabel(place.name.ifBlank { place.code })}: drawer account",
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // An account is blocked only when usedBy is non-blank and it is not this place's
                // current ledger. For example, an account with usedBy "Counter 2" is greyed out
                // for other places, but stays enabled for the place that already uses it.
                accounts.forEach { a ->
                    // An account already used by another place is shown but can't be picked.
                    val takenByOther = a.usedBy.isNotBlank() && a.id != place.ledgerId
                    // Picking an account sends its id with a null name, and the dialog closes only
                    // when setCash reports ok. Rows are also not clickable while vm.busy is true.
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable(enabled = !takenByOther && !vm.busy) { vm.setCash(place, a.id, null) { ok -> if (ok) onDismiss() } }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null, so the tap is handled by the row's clickable. The
                        // button marks the ledger the place currently posts to.
                        RadioButton(selected = a.id == place.ledgerId, onClick = null, enabled = !takenByOther)
                        Spacer(Modifier.width(8.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                a.name,
                                color = if (takenByOther) GaldavioColors.textTertiary else GaldavioColors.textPrimary,
                                fontSize = 14.sp,
                            )
                            // usedBy is shown under every account that has one, including the
                            // place's own current account.
                            if (a.usedBy.isNotBlank()) {
                                Text(
                                    a.usedBy,
                                    color = GaldavioColors.textTertiary, fontSize = 11.sp,
                                )
                            }
                        }
                    }
                }
                // Or create a new one by name.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Creating sends a null id with the typed name. The button is enabled only
                    // when the name is non-blank and the view model is not busy.
                    TextLine(newName, { newName = it }, "Or a new cash account", Modifier.weight(1f))
                    TextButton(
                        onClick = { vm.setCash(place, null, newName) { ok -> if (ok) onDismiss() } },
                        enabled = newName.isNotBlank() && !vm.busy,
                    ) { Text("Create") }
                }
                // Shows vm.error, which is where a failed setCash is expected to surface, since
                // this dialog keeps no error of its own.
                ErrorLine(vm.error)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

/**
 * Lists the given defaults with a divider between rows: the label on the left, and the ledger name
 * or "Not set" on the right. Tapping a row hands that default to onPick and does nothing else.
 */
@Composable
private fun DefaultsPanel(
    rows: List<DefaultAccountDto>,
    onPick: (DefaultAccountDto) -> Unit,
) {
    Panel {
        rows.forEachIndexed { i, a ->
            if (i > 0) HorizontalDivider(color = GaldavioColors.borderSubtle)
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clickable { onPick(a) }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(a.label, color = GaldavioColors.textSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // A blank ledger name is shown as "Not set", in the same way as cash places and
                // rules.
                Text(a.ledger.ifBlank { "Not set" }, color = GaldavioColors.primaryBlue, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/**
 * Builds one rule from local form state. The kind starts at SALES, the rate at "5", and the
 * category and account at Any and none, and all of this is rebuilt each time the dialog opens.
 */
@Composable
private fun AddRuleDialog(vm: AccountsUsedViewModel, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var kind by remember { mutableStateOf("SALES") }
    // A null rate means any rate. The other values are the strings in RATES.
    var rate by remember { mutableStateOf<String?>("5") }
    var categoryId by remember { mutableStateOf<String?>(null) }
    var ledgerId by remember { mutableStateOf<String?>(null) }
    var newName by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }

    val ledgers = vm.ledgers.filter { it.nature == KIND_NATURE[kind] }

    // Add clears err before each attempt. The saveRule callback reports success, which closes
    // the dialog, or failure, whose error text is shown under the form. Add stays disabled while busy
    // or until an account is chosen.
    GaldavioAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New rule", fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Choosing another kind clears the chosen account.
                val kindOptions = KINDS.map { (k, label) -> SelectOption(k, label) }
                // Because ledgerId is reset here, Add is disabled again after a kind change until
                // an account is chosen for the new kind.
                SelectField(label = "For", options = kindOptions, value = kind,
                    onSelect = { kind = it; ledgerId = null },
                    modifier = Modifier.fillMaxWidth())
                // The null option labelled "Any" comes first. Each rate gets a percent label, for
                // example "18" shows "18%".
                val rateOptions = listOf(SelectOption(null, "Any")) +
                    RATES.map { r -> SelectOption(r, "$r%") }
                SelectField(label = "GST rate", options = rateOptions, value = rate,
                    onSelect = { rate = it },
                    modifier = Modifier.fillMaxWidth())
                // Only shown when there are categories; rows without an id are left out.
                if (vm.categories.isNotEmpty()) {
                    // Categories with a null id are dropped, so the only null option is "Any".
                    val catOptions = listOf(SelectOption(null, "Any")) +
                        vm.categories.filter { it.id != null }.map { c -> SelectOption(c.id, c.name) }
                    SelectField(label = "Item category", options = catOptions, value = categoryId,
                        onSelect = { categoryId = it },
                        modifier = Modifier.fillMaxWidth())
                }
                // The rule kind itself, for example "PURCHASE", is passed as the ledger types, so
                // the accounts offered follow the chosen kind.
                AccountField(
                    label = "Goes to",
                    kinds = kind,
                    selectedId = ledgerId,
                    placeholder = "Choose or create an account",
                    onPick = { id -> ledgerId = id },
                )
                // A local error from the last Add takes precedence, and vm.error shows only when
                // there is none.
                ErrorLine(err ?: vm.error)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                err = null
                vm.saveRule(kind, rate = rate, categoryId = categoryId, ledgerId = ledgerId ?: return@TextButton) { ok ->
                    if (ok) onDismiss() else err = vm.error
                }
            }, enabled = !vm.busy && ledgerId != null) {
                Text("Add")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
