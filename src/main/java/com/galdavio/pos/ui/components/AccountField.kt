package com.galdavio.pos.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.PickAccountDto
import com.galdavio.pos.data.remote.PickDto
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import kotlinx.coroutines.launch

internal val GROUP_ORDER = listOf(
    "EXPENSE", "SUPPLIER", "CUSTOMER", "INCOME", "BANK", "CASH", "LOAN", "ASSET",
    "CAPITAL", "PROVISION", "TAX", "PURCHASE", "SALES", "PURCHASE_RETURN", "SALES_RETURN",
)

/**
 * Here only the CUSTOMER and SUPPLIER entries are read, for the party placeholder.
 */
private val KIND_WORD = mapOf(
    "CASH" to "cash", "BANK" to "bank", "EXPENSE" to "expense", "INCOME" to "income",
    "SALES" to "sales", "PURCHASE" to "purchase", "CUSTOMER" to "customer",
    "SUPPLIER" to "supplier", "ASSET" to "asset", "LOAN" to "loan",
)

/**
 * A typed name to the groups it most likely belongs in. The first pattern that matches wins,
 * so the order of the list decides ties.
 */
private val GUESSES: List<Pair<Regex, List<String>>> = listOf(
    Regex("\\b(bank|hdfc|sbi|icici|axis|kotak|pnb|canara|yes bank|idfc|indusind|union bank|baroda|federal|current a/?c|savings|od a/?c|cc a/?c)\\b") to listOf("Bank Accounts"),
    Regex("\\b(cash|petty cash|till|safe)\\b") to listOf("Cash-in-Hand"),
    Regex("\\b(loan|emi|borrow|overdraft|finance ltd|nbfc)\\b") to listOf("Loans (Liability)"),
    Regex("\\b(capital|drawings|owner|partner|proprietor)\\b") to listOf("Capital Account"),
    Regex("\\b(gst|cgst|sgst|igst|tds|tcs|cess|tax payable|professional tax)\\b") to listOf("Duties & Taxes"),
    Regex("\\b(furniture|fixture|computer|laptop|printer|vehicle|car|bike|scooter|machine|machinery|ac|air conditioner|fridge|refrigerator|building|land|equipment|cctv|inverter)\\b") to listOf("Fixed Assets"),
    Regex("\\b(deposit|security deposit|advance to|prepaid)\\b") to listOf("Loans & Advances (Asset)"),
    Regex("\\b(payable|outstanding|provision|accrued)\\b") to listOf("Provisions"),
    Regex("\\b(freight|cartage|carriage|loading|unloading|packing material|wages|labour|labor|octroi|import duty|transport inward)\\b") to listOf("Direct Expenses"),
    Regex("\\b(interest received|discount received|commission received|rent received|scrap sale|other income|bank interest)\\b") to listOf("Indirect Incomes"),
    Regex("\\b(rent|electricity|power|water|telephone|mobile|internet|wifi|salary|salaries|staff|tea|refreshment|stationery|printing|repair|maintenance|cleaning|insurance|advertis|marketing|travel|conveyance|petrol|diesel|fuel|bank charges|commission|audit|legal|professional fees|software|subscription|donation|office|courier|postage|depreciation|discount allowed|bad debt|interest paid|interest on loan)") to listOf("Indirect Expenses"),
    Regex("\\b(sales?)\\b") to listOf("Sales Accounts"),
    Regex("\\b(purchases?)\\b") to listOf("Purchase Accounts"),
)

/**
 * This is checked only when no pattern in GUESSES gave a group.
 */
private val BUSINESS_NAME =
    Regex("\\b(traders?|stores?|enterprises?|agency|agencies|distributors?|wholesale|mart|& sons|and sons|brothers|bros|co\\.?|company|ltd|limited|pvt|llp|industries|suppliers?)\\b")

/**
 * An amount with the side it falls on: positive amounts read "Dr", negative ones "Cr",
 * and anything that rounds to zero a dash.
 */
internal fun drCr(v: Double): String = when {
    // Anything within half a paisa of zero shows a dash. For example, 0.004 shows "—", and -12.5
    // shows the formatted 12.5 followed by "Cr".
    v > 0.005 -> "${formatIndianCurrencyDecimal(v)} Dr"
    v < -0.005 -> "${formatIndianCurrencyDecimal(-v)} Cr"
    else -> "—"
}

/**
 * A ledger picker. Pick an existing account or create one without leaving the screen.
 *
 * [kinds] selects which accounts the store loads for this field.
 *
 * [createIn] is the group name a new account defaults to.
 */
@Composable
fun AccountField(
    label: String,
    kinds: String,
    selectedId: String?,
    onPick: (id: String) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    /**
     * Pass a caption (e.g. "No settlement") to make this field optional: the button shows
     * it when nothing is picked and the list offers a row for it.
     */
    noneLabel: String? = null,
    /** Shown on the button when nothing is picked, when [noneLabel] is absent. */
    placeholder: String = "Choose account",
    createIn: String? = null,
    /** Hide these account ids from the list. */
    exclude: Set<String> = emptySet(),
) {
    var open by remember { mutableStateOf(false) }
    val data = AccountPickStore.cache[kinds]
    LaunchedEffect(kinds) { AccountPickStore.load(kinds) }
    // Nothing picked shows the caption or the placeholder; an id that is not loaded yet
    // shows an ellipsis.
    val shown = data?.accounts?.firstOrNull { it.id == selectedId }?.name
        ?: if (selectedId.isNullOrEmpty()) noneLabel ?: placeholder else "…"

    OutlinedButton(
        onClick = { open = true },
        modifier = modifier.heightIn(min = 52.dp),
        shape = RoundedCornerShape(10.dp),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // The weight makes the text take the remaining width and keeps the arrow at the end.
        Column(modifier = Modifier.weight(1f)) {
            if (label.isNotBlank()) Text(text = label, color = GaldavioColors.textSecondary, fontSize = 11.sp)
            // Dimmed only when nothing is picked and there is no caption to show.
            Text(
                text = shown,
                color = if (selectedId == null && noneLabel == null) GaldavioColors.textTertiary else GaldavioColors.textPrimary,
                fontSize = 14.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Icon(Icons.Default.ArrowDropDown, contentDescription = null)
    }

    if (open) {
        AccountPickerDialog(
            title = label.ifBlank { placeholder },
            kinds = kinds, noneLabel = noneLabel, createIn = createIn, exclude = exclude,
            onDismiss = { open = false }, onPick = { onPick(it); open = false },
        )
    }
}

@Composable
private fun AccountPickerDialog(
    title: String,
    kinds: String,
    noneLabel: String?,
    createIn: String?,
    exclude: Set<String>,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    val data = AccountPickStore.cache[kinds]
    var find by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }
    // Each time the picker opens it forces a reload. The field itself loads without force.
    LaunchedEffect(kinds) { AccountPickStore.load(kinds, force = true) }

    // The new-account dialog replaces the picker instead of stacking on it. Dismissing it brings
    // the picker back with the search text kept.
    if (creating && data != null) {
        NewAccountDialog(
            kinds = kinds, data = data, initialName = find,
            createIn = createIn, onDismiss = { creating = false },
            onMade = { created -> creating = false; onPick(created.id) },
        )
        return
    }

    GaldavioDialog(title = title, onDismiss = onDismiss, width = 520.dp) {
        TextLine(value = find, onValueChange = { find = it }, label = "Search accounts")
        if (data == null) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
        } else {
            val q = find.trim()
            val rows = data.accounts
                .filter { it.id !in exclude }
                .filter {
                    // The group name is searched too, so typing a group's name lists every account
                    // in it.
                    q.isBlank() ||
                        "${it.name} ${it.group}".contains(q, ignoreCase = true)
                }
                // Accounts without a party first, then names that start with what was
                // typed, then by name.
                .sortedWith(compareBy(
                    { it.partyId != null },
                    { !it.name.startsWith(q, ignoreCase = true) },
                    { it.name },
                ))

            LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                if (data.canCreate) item {
                    Text(
                        text = if (q.isBlank()) "+ New account" else "+ New account \u201c$q\u201d",
                        color = GaldavioColors.textPrimary,
                        fontSize = 14.sp,
                        modifier = Modifier.fillMaxWidth().clickable { creating = true }.padding(vertical = 12.dp),
                    )
                }
                // This row only shows with an empty search. It passes an empty id to onPick, not
                // null, so the caller gets "" for the none choice.
                if (noneLabel != null && q.isBlank()) item {
                    Text(
                        text = noneLabel,
                        color = GaldavioColors.textSecondary,
                        fontSize = 14.sp,
                        modifier = Modifier.fillMaxWidth().clickable { onPick("") }.padding(vertical = 12.dp),
                    )
                }
                // LazyColumn keys must be unique, so account ids must not repeat in data.accounts.
                items(rows, key = { it.id }) { a ->
                    Text(
                        text = a.name,
                        color = GaldavioColors.textPrimary,
                        fontSize = 14.sp,
                        modifier = Modifier.fillMaxWidth().clickable { onPick(a.id) }.padding(vertical = 12.dp),
                    )
                }
                // An empty store and a search with no hits get different messages.
                if (rows.isEmpty()) {
                    item {
                        Text(
                            text = if (data.accounts.isEmpty()) "No accounts yet." else "Nothing matches.",
                            color = GaldavioColors.textSecondary,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(vertical = 12.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Create an account on its own, with no field to settle against. [onDone] gets the new
 * account, or null when nothing was made.
 */
@Composable
fun NewAccountFlow(
    kinds: String,
    createIn: String? = null,
    onDone: (PickAccountDto?) -> Unit,
) {
    val data = AccountPickStore.cache[kinds]
    LaunchedEffect(kinds) { AccountPickStore.load(kinds, force = true) }
    // Until the store has data for kinds, nothing is shown at all.
    val loaded = data ?: return

    if (!loaded.canCreate) {
        // Without the right to create accounts, say so instead of doing nothing.
        GaldavioDialog(title = "New account", onDismiss = { onDone(null) }) {
            Text("Ask the owner, a manager or an accountant to add accounts.", fontSize = 14.sp)
            GaldavioDialogActions(
                onDismiss = { onDone(null) },
                confirm = "OK",
                onConfirm = { onDone(null) },
            )
        }
        return
    }

    NewAccountDialog(
        kinds = kinds, data = loaded,
        initialName = "", createIn = createIn,
        onDismiss = { onDone(null) },
        onMade = { created -> onDone(created) },
    )
}

/** Name, group, phone. The kind is never asked: the group decides it. */
@Composable
private fun NewAccountDialog(
    kinds: String,
    data: PickDto,
    initialName: String,
    createIn: String?,
    onDismiss: () -> Unit,
    onMade: (PickAccountDto) -> Unit,
) {
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    var name by remember { mutableStateOf(initialName) }
    var phone by remember { mutableStateOf("") }
    // Start on the group the screen suggested (createIn) if there is one, else on the first
    // top-level group, else on any group.
    val initialGroup = data.groups.firstOrNull { it.name == createIn }
        ?: data.groups.firstOrNull { it.top } ?: data.groups.firstOrNull()
    var groupId by remember { mutableStateOf(initialGroup?.id) }
    var choosingGroup by remember { mutableStateOf(false) }
    // Once somebody took the group out of our hands, stop guessing for them.
    var pickedByHand by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // A typed name is looked at for what it is, not only where a panel opened.
    LaunchedEffect(name) {
        // This runs on the first composition too, so a search term carried in as initialName can
        // move the group away from createIn. After any choice from the menu it never moves the
        // group again.
        if (!pickedByHand) guessGroup(name, data, createIn)?.let { groupId = it }
    }

    val group = data.groups.firstOrNull { it.id == groupId }
    // Only customer and supplier groups count as parties. They get the phone field and a
    // placeholder worded with KIND_WORD.
    val party = group?.kind == "CUSTOMER" || group?.kind == "SUPPLIER"

    GaldavioDialog(
        title = "New account",
        onDismiss = onDismiss,
        note = "It's added to your accounts and chosen here.",
        width = 520.dp,
        enterConfirms = true,
    ) {
        TextLine(
            value = name, onValueChange = { name = it },
            label = if (party) "Name of the ${KIND_WORD[group?.kind]}" else "Account name, e.g. Shop rent",
        )

        Text("Goes under", color = GaldavioColors.textSecondary, fontSize = 12.sp)
        Box {
            OutlinedButton(
                onClick = { choosingGroup = true },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
            ) { Text(group?.name ?: "") }

            DropdownMenu(
                expanded = choosingGroup,
                onDismissRequest = { choosingGroup = false },
                // Cap the height so a long group list scrolls.
                modifier = Modifier.heightIn(max = 380.dp),
            ) {
                data.groups.forEach { g ->
                    DropdownMenuItem(
                        text = { Text(g.name) },
                        onClick = { groupId = g.id; pickedByHand = true; choosingGroup = false },
                    )
                }
            }
        }

        if (party) {
            // Only digits are kept, at most 15, so spaces, dashes and "+" are dropped as they are
            // typed.
            TextLine(value = phone, onValueChange = { phone = it.filter(Char::isDigit).take(15) }, label = "Phone (optional)")
        }

        ErrorLine(error)

        GaldavioDialogActions(
            onDismiss = onDismiss,
            confirm = if (busy) "Saving…" else "Create",
            canConfirm = name.isNotBlank() && groupId != null && !busy,
            onConfirm = {
                busy = true; error = null
                scope.launch {
                    try {
                        // canConfirm only allows this while groupId is set, and the name is
                        // trimmed here, not as it is typed.
                        val made = AccountPickStore.create(kinds, name.trim(), groupId!!, phone)
                        onMade(made)
                    } catch (e: Exception) {
                        // The dialog stays open with the message. busy is cleared either way, so
                        // Create can be pressed again.
                        error = e.message ?: "Could not create the account."
                    } finally {
                        busy = false
                    }
                }
            },
        )
    }
}

/**
 * Look for the group a name describes. Falls back to the suggested group, then the first
 * top-level group, then any group.
 */
private fun guessGroup(name: String, data: PickDto, createIn: String?): String? {
    val n = name.trim().lowercase()
    val byName = data.groups.associateBy { it.name }

    // Names shorter than three characters are not guessed at, so typing "ac" does not yet jump to
    // Fixed Assets.
    if (n.length >= 3) {
        // The first pattern that matches decides, even when a later one fits better: "bank
        // charges" and "bank interest" both land in Bank Accounts. If the matched group is missing
        // from data.groups, no later pattern is tried; the search goes on to the business-name
        // check.
        GUESSES.firstOrNull { (re, _) -> re.containsMatchIn(n) }
            ?.second?.firstNotNullOfOrNull { byName[it]?.id }
            ?.let { return it }

        // A name that reads like a business is a party: a creditor first, unless the
        // screen suggested debtors.
        if (BUSINESS_NAME.containsMatchIn(n)) {
            // Only the debtors suggestion flips the order. Any other createIn, or none, tries
            // creditors first.
            val order = if (createIn == "Sundry Debtors") {
                listOf("Sundry Debtors", "Sundry Creditors")
            } else listOf("Sundry Creditors", "Sundry Debtors")
            order.firstNotNullOfOrNull { byName[it]?.id }?.let { return it }
        }
    }

    // This is the same order as the dialog's starting group, so a name that stops matching returns
    // the group to where it began.
    return (byName[createIn ?: ""] ?: data.groups.firstOrNull { it.top } ?: data.groups.firstOrNull())?.id
}
